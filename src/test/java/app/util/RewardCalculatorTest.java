package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RewardCalculatorTest {

    @Test
    public void videoBonusMatchesThePuzzleCoinsWithAFloor() {
        assertEquals(40, RewardCalculator.calculateBonus(40));
        assertEquals(10, RewardCalculator.calculateBonus(0));
    }
}
