/*
 * Stand-in for the TV's framework setting (stubs/, named in the README): an Android TV starts out
 * of touch mode (config_defaultInTouchMode is false on TV builds), so a view that the app focuses
 * before its window shows keeps the focus. Robolectric's framework answers true; this shadow,
 * named in robolectric.properties, answers false for that one setting and passes the rest on.
 */
package personal.reel.tv.test;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class TvResources extends ShadowResources {
  @RealObject Resources real;

  @Implementation
  protected boolean getBoolean(int id) {
    return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Direct.class, real).getBoolean(id);
  }

  @ForType(Resources.class)
  interface Direct {
    @org.robolectric.util.reflector.Direct
    boolean getBoolean(int id);
  }
}
