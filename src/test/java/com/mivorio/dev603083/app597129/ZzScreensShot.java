package com.mivorio.dev603083.app597129;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzScreensShot {
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/screens/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void shots() throws Exception {
        AppHost host = AppHost.start();
        Podcast34772 list = host.launch(Podcast34772.class).get();
        host.advance(1000);
        shot(list, "list");
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recycler);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity e = host.launchStarted();
        host.advance(1000);
        shot(e, "episode");
        e.findViewById(R.id.play).performClick();
        host.advance(3000);
        shot(e, "episode_playing");
        DrawerLayout d = (DrawerLayout) list.findViewById(R.id.drawer_layout);
        d.openDrawer(android.view.Gravity.START, false);
        host.advance(1000);
        shot(list, "drawer");
        shadowOf(list).clickMenuItem(R.id.preferences);
        Activity p = host.launchStarted();
        host.advance(500);
        shot(p, "prefs");
        Activity w = host.launch(Website377495.class).get();
        host.advance(500);
        shot(w, "website");
        host.stopAll();
    }
}
