// Stand-in for the host's Flutter activity: it only shows an empty content view under CONTENT_ID,
// where the real one shows the Flutter view.
package base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class BaseActivity extends Activity {
    public static final int CONTENT_ID = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(CONTENT_ID);
        setContentView(content);
    }
}
