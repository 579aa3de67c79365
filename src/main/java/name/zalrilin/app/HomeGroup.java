/*
 * Runs the Home activity as a child of this group and shows that child's decor view as the group's
 * content. Back presses restart Home rather than leaving, and activity results go to the current
 * child.
 */
package name.zalrilin.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class HomeGroup extends ActivityGroup {
    public static HomeGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        group = this;
        Intent group_intent = new Intent(getApplicationContext(), Home.class);
        group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window window = getLocalActivityManager() .startActivity("Home", group_intent);
        View view = window.getDecorView();
        setContentView(view);
    }
    @Override
    public void onBackPressed() {
        Intent group_intent = new Intent(getApplicationContext(), Home.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, starting the id Home again destroys the existing Home
        // child and starts a fresh one.
        group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window window = getLocalActivityManager() .startActivity("Home", group_intent);
        View view = window.getDecorView();
        setContentView(view);
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
        super.onActivityResult(requestCode, resultCode, intent);
        
        // The result is forwarded to the current child, which must be a UserProfileEdit, or the
        // cast throws ClassCastException.
        UserProfileEdit activity = (UserProfileEdit) group.getCurrentActivity();
        activity.onActivityResult(requestCode, resultCode, intent);
    }

}
