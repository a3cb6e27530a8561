/*
 * Starts LoginActivity under Robolectric as a launch would, waits for any spinner to close, then
 * prints every visible text or hint in the window's view tree to standard output, depth first.
 */
package com.evdara.vexo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdara.vexo.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does, the application and then the launcher, and prints what the
 * screen shows. Run it with: mvn -q test -Dtest=VexoStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class VexoStart {

    @Test
    public void start() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.waitUntil(() -> !Screens.progressShowing());
        System.out.println("Vexo shows " + login.getClass().getSimpleName() + ":");
        print(login.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so an empty field hinted "Username" prints that
            // hint after its class name; buttons are TextViews and print too.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
