package es.dravonix.app.juasapp.huawei;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTest {

    @Test
    public void newUserReachesRegisterScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RegisterScreen register = follow(splash, RegisterScreen.class);
        assertNotNull(server.findUser(Utils.getDID(splash)));
        assertNotNull(register);
    }
}
