/*
 * Starts the app as a phone would, under Robolectric: external storage is the folder given as
 * -Dstorage, the media store is the stand-in MediaStoreStub, and MainActivity serves until stopped.
 * Run it with: mvn test -Dtest=StartApp -Dstorage=<folder>
 */
package net.galvitec.wifitransfer;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void serve() throws InterruptedException {
        String storage = System.getProperty("storage");
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView address = activity.findViewById(R.id.address);
        System.out.println("Serving " + storage + " at " + address.getText()
                + " (on this machine: http://localhost:8080/); Ctrl-C stops");
        Thread.currentThread().join();
    }
}
