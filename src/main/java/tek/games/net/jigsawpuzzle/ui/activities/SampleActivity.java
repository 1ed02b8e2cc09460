package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.AppUtils;

/**
 * Diagnostics screen opened from the title of AdditionalMenuDialog on flagged devices: shows the
 * collected diagnostics log.
 */
public class SampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView diagnosticsText = new TextView(this);
        diagnosticsText.setTextIsSelectable(true);
        diagnosticsText.setText(AppUtils.getDiagnostics());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(diagnosticsText);
        setContentView(scrollView);
    }
}
