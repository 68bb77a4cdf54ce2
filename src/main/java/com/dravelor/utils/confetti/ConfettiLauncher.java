package com.dravelor.utils.confetti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.dravelor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ConfettiLauncher {
  public static void launch(Context context, ViewGroup parent) {
    List<Bitmap> bitmaps = new ArrayList<>();
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti1));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti2));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti3));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti4));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti5));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti6));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti7));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti8));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti9));
    bitmaps.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.confetti10));
    // The size is fixed here, after all ten adds, at 10. It is captured as a final local so the
    // anonymous generator can use it as the bound for random picks.
    final int count = bitmaps.size();
    ConfettoGenerator source = new ConfettoGenerator() {
      @Override
      public Confetto generateConfetto(Random random) {
        // nextInt(10) yields 0 to 9, so each of the ten decoded bitmaps is equally likely for
        // every piece the manager asks for.
        Bitmap randomBitmap = bitmaps.get(random.nextInt(count));
        return new com.github.jinatonic.confetti.confetto.BitmapConfetto(randomBitmap);
      }
    };

    // Emit along a line just above the top edge of the parent
    com.github.jinatonic.confetti.ConfettiSource origin = new com.github.jinatonic.confetti.ConfettiSource(0, -100, parent.getWidth(), -100);
    // The same ten Bitmap objects are shared by every piece rather than decoded again for each
    // one. The pairs of values passed to the velocity setters are a base value and a deviation:
    // horizontal speed varies around 0 by 10, vertical speed around 450 by 10, and rotation around
    // 0 by 360.
    new com.github.jinatonic.confetti.ConfettiManager(context, source, origin, parent)
        .setEmissionDuration(Long.MAX_VALUE)
        .setEmissionRate(2.1000001f)
        .setVelocityX(0f, 10f)
        .setVelocityY(450f, 10f)
        .setRotationalVelocity(0f, 360f)
        .setNumInitialCount(0)
        .animate();
  }
}
