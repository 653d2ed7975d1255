/*
 * Lets a checkbox preference's title wrap onto several lines instead of being held to one, by
 * turning off single-line mode on the title view after the standard binding.
 */
package com.privinor.dir;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context,attrs,defStyleAttr,defStyleRes);
  }
  public CustomCheckboxPreference(Context context)
  {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs)
  {
    super(context,attrs);
  }
  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context,attrs,defStyleAttr);
  }
  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder)
  {
    // The base binding runs first, so this change is applied on top of it and is not undone by it.
    super.onBindViewHolder(holder);
    TextView titleView=(TextView)holder.findViewById(android.R.id.title);
    // A layout with no view under the platform title id is left as it is.
    if (null!=titleView)
    {
      titleView.setSingleLine(false);
    }
  }

}
