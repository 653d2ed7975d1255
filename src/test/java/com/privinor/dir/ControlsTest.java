/*
 * Checks two controls on a fixed 1080x1920 mdpi screen: how ColumnGridLayoutManager chooses its
 * column count, and whether CustomCheckboxPreference lets its title wrap. Setup makes a 1800x600
 * px RecyclerView the activity's content, so its width is known once the main looper runs a layout
 * pass. The grid tests compare the constructor's count of 2 with the count of 3 chosen for that
 * width, both before and after layout. They also check that turning off
 * DisplayUtils.PREF_DYNAMIC_COLUMNS keeps the constructor's count.
 */
package com.privinor.dir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ControlsTest
{
  private Activity activity;
  private RecyclerView recycler;

  @Before
  public void showRecyclerView()
  {
    // setup() drives the activity through create, start and resume, so the content view can be
    // laid out.
    this.activity=Robolectric.buildActivity(Activity.class).setup().get();
    this.recycler=new RecyclerView(this.activity);
    FrameLayout frame=new FrameLayout(this.activity);
    // The size is in pixels; at mdpi one dp equals one pixel, so the width is 1800 in either unit.
    frame.addView(this.recycler,new FrameLayout.LayoutParams(1800,600));
    this.activity.setContentView(frame);
  }

  @Test
  public void gridWaitsForTheFirstLayoutThenPicksTheClosestColumnCount()
  {
    ColumnGridLayoutManager manager=new ColumnGridLayoutManager(this.activity,2);
    this.recycler.setLayoutManager(manager);
    // Before any layout pass, the manager keeps the count it was constructed with.
    assertEquals(2,manager.getSpanCount());
    // The main looper is paused, so layout happens only when it is idled.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1800,this.recycler.getWidth());
    assertEquals(3,manager.getSpanCount());
  }

  @Test
  public void gridOnALaidOutViewPicksAtOnceUnlessTheSettingIsOff()
  {
    // Lays the view out before the manager is attached, so the manager can choose a count at once.
    shadowOf(Looper.getMainLooper()).idle();
    ColumnGridLayoutManager manager=new ColumnGridLayoutManager(this.activity,2);
    this.recycler.setLayoutManager(manager);
    assertEquals(3,manager.getSpanCount());
    ViewGroup frame=(ViewGroup)this.recycler.getParent();
    // Detaching and re-attaching must keep the chosen count and not fall back to 2.
    frame.removeView(this.recycler);
    frame.addView(this.recycler);
    assertEquals(3,manager.getSpanCount());

    // commit() writes synchronously, so the next manager reads the setting as off.
    PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putBoolean(DisplayUtils.PREF_DYNAMIC_COLUMNS,false).commit();
    manager=new ColumnGridLayoutManager(this.activity,2);
    this.recycler.setLayoutManager(manager);
    assertEquals(2,manager.getSpanCount());
  }

  @Test
  public void checkboxPreferenceTitleWraps()
  {
    CustomCheckboxPreference preference=new CustomCheckboxPreference(this.activity);
    preference.setTitle("A title far too long to stand on one line of a settings screen, so it has to wrap");
    LayoutInflater inflater=LayoutInflater.from(this.activity);
    // Inflated without a parent, then the widget layout is placed in widget_frame, as the
    // preference framework does.
    View view=inflater.inflate(preference.getLayoutResource(),null,false);
    inflater.inflate(preference.getWidgetLayoutResource(),(ViewGroup)view.findViewById(android.R.id.widget_frame));
    TextView title=(TextView)view.findViewById(android.R.id.title);
    // The layout starts with a single-line title; binding must clear that.
    assertTrue(title.isSingleLine());
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
    assertFalse(title.isSingleLine());
    assertEquals(preference.getTitle(),title.getText());
  }
}
