/*
 * Drives one launcher screen from a command-line run under Robolectric with native graphics. It
 * finds the launcher entry whose class matches the screen property, creates the bound services
 * through ServiceHost before the activity binds them, and calls host.deliver after each step that
 * may start services. The optional menu choice, the dialog printout and the stop-and-restart round
 * trip all happen before the final fixed 480x800 layout, text dump and PNG.
 */
package com.mivorio.dev614087.app987769;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of the start command (see README): starts the screen named by -Dscreen the
 * way the launcher does, prints the texts on it and saves target/&lt;screen&gt;.png. With
 * -Dchoose=ROW:ITEM it first picks ITEM of the row's menu (e.g. 3:Download), as a user does,
 * prints the texts of a dialog that opens, then leaves the screen and comes back to it. It
 * asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Website745649");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent start = null;
        // Only this package's launcher activities are searched; the name must end in "." plus the
        // screen, so "Website745649" matches a class of that exact simple name.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                start = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        if (start == null) {
            // An unknown screen name fails before any service or activity is built.
            throw new IllegalArgumentException("No launcher entry for " + screen);
        }
        Host.giveMediaInfo();
        ServiceHost host = new ServiceHost();
        // The services must exist before setup(), because the activity binds them while it starts,
        // and bindService only reaches services already registered.
        host.createBoundServices();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, start).setup().visible();
        Activity activity = controller.get();
        // Delivers the services the screen started while it came up, so their results are shown
        // before any choice or screenshot.
        host.deliver();
        String choose = System.getProperty("choose", "");
        if (!choose.isEmpty()) {
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // The text before the colon is the row index, so "3:Download" picks row 3 and the
            // title "Download"; a value with no colon makes substring(0, -1) throw.
            ScreenDriver.row(activity, Integer.parseInt(choose.substring(0, choose.indexOf(':')))).createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                // Every item with that exact title is selected; if none matches, nothing is
                // selected and the run goes on.
                if (menu.getItem(i).getTitle().toString().equals(choose.substring(choose.indexOf(':') + 1))) {
                    activity.onContextItemSelected(menu.getItem(i));
                }
            }
            host.deliver();
            // Waits while a progress dialog is the latest, so the dialog printed below is the one
            // the work ends with, not the spinner shown during it.
            ScreenDriver.waitFor(() -> ShadowDialog.getLatestDialog() == null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            // A dialog that was already dismissed is not printed.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            }
            // Leaves the screen and returns to it; the deliver after it handles whatever the
            // return started.
            controller.pause().stop().restart().start().resume();
            host.deliver();
        }

        View decor = activity.getWindow().getDecorView();
        // Measured and laid out explicitly, so the layout, the printed texts and the 480x800
        // bitmap all use the same size whatever the window's own size is.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // A WebView shows its loaded URL in brackets, since its page has no text views to
            // print.
            System.out.println("[page " + ((WebView) view).getUrl() + "]");
        }
        // Buttons and edit texts are TextViews too and print their text; empty ones print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
