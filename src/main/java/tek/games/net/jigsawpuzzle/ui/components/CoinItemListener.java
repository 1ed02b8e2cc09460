/*
 * Callback that receives the CoinProduct whose row was tapped.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface CoinItemListener
{
  void onItemClick(CoinProduct product);
}
