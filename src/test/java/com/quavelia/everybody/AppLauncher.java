package com.quavelia.everybody;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavelia.everybody.activity.MainActivity;

import org.junit.Test;

/**
 * The README's start command: starts the API stand-in, opens MainActivity under Robolectric
 * pointed at it and prints the texts the first screen shows. Not part of the test suite.
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void start() {
        MainActivity activity = launch();
        System.out.println("API stand-in: " + server.baseUrl());
        System.out.println("First screen:");
        print(topPage(activity));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
