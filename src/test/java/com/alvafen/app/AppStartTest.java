package com.alvafen.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alvafen.AppHarness;
import com.alvafen.app.login.LoginRegisterActivity_;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void cloud() throws IOException {
        AppHarness.cloud();
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    @Test
    public void freshInstallOpensSignIn() throws IOException {
        Activity screen = AppHarness.start();
        AppHarness.savePng(screen, "start");
        assertTrue(screen.toString(), screen instanceof LoginRegisterActivity_);
    }
}
