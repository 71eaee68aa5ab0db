/*
 * Abstract list preference that keeps its construction Context in a protected field for
 * subclasses; both constructors forward to ListPreference.
 */
package com.zentedex.easynotifier.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public abstract class LEDColorPreference extends ListPreference
{
  protected Context context;
  
  public LEDColorPreference(Context _context) 
  {
    super(_context);
    this.context = _context;
  }
  
  public LEDColorPreference(Context _context, AttributeSet _attrs) 
  {
    super(_context, _attrs);
    this.context = _context;
  }
}
