/*
 * Lets the user pick an ARGB color with four seek bars, one per channel, and stores it as a
 * "#AARRGGBB" string. showDialog reads the persisted string, splits it into channels to seed the
 * bars, and registers this object as their listener. Each bar move goes through doRefresh, which
 * updates that bar's label and repaints the preview from all four bars. Only the OK button builds
 * the hex string and persists it through setValue; Cancel leaves the stored value as it was.
 */
package com.zentedex.easynotifier.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentedex.easynotifier.Log;
import com.zentedex.easynotifier.R;

public class OnScreenBackgroundPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
  private static final String TAG = "OnScreenBackgroundPreference";

  /**
   * Kept from the constructor and used for inflating the layout, reading strings and building the
   * dialog.
   */
  private Context context; 
  
  /**
   * These view references are reassigned from a freshly inflated layout on each showDialog;
   * doRefresh needs all of them set before any listener fires.
   */
  private SeekBar transparencySeekBar;
  
  private SeekBar redSeekBar;
  
  private SeekBar greenSeekBar;
  
  private SeekBar blueSeekBar;
  
  private TextView transparencyText;
  
  private TextView redText;
  
  private TextView greenText;
  
  private TextView blueText;
  
  private ImageView colorPreview;
  
  /**
   * Color string in "#AARRGGBB" form, reloaded from storage at each showDialog and rebuilt when OK
   * is pressed.
   */
  private String mValue;
  
  public OnScreenBackgroundPreference(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
    
    this.context = context;
  }
  
  /**
   * Keeps the string in memory and writes it under this preference's key with persistString; the
   * format is not checked here, and a string Color.parseColor rejects makes showDialog fall back
   * to the default.
   */
  public void setValue(String _sValue)
  {
    mValue = _sValue;
    Log.i(TAG, "setValue setting mValue persistent");
    persistString(_sValue);
  }

  @Override
  protected void showDialog(Bundle state)
  {
    // Inflating and showing a dialog for enabling end users to choose a background color for the onscreen feature
    LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  

    // Retrieve the previous notification color before showing the dialog
    mValue = this.getPersistedString("#DD444444"); // default semi-transparent dark gray
    Log.i(TAG, "showDialog() mValue=" + mValue);

    // default semi-transparent dark gray
    int color = 0xDD444444;
    
    // Color.parseColor throws on a malformed string; the catch keeps 0xDD444444, so a bad stored
    // value opens the dialog with the default color instead of failing.
    try 
    { 
      color = Color.parseColor(mValue);
    } 
    catch (Exception e) 
    {
      // invalid stored value, keep the default color
    }
    
    // Split the packed int into channels; for 0xDD444444, alpha is 0xDD = 221 and red, green and
    // blue are each 0x44 = 68.
    int alpha = Color.alpha(color);
    
    int red = Color.red(color);
    
    int green = Color.green(color);
    
    int blue = Color.blue(color);
    
    // Retrieving the layout and its various details
    View v = factory.inflate(R.layout.onscreen_bg_dialog, null);
    
    transparencySeekBar = (SeekBar) v.findViewById(R.id.transparency_seekbar);

    redSeekBar = (SeekBar) v.findViewById(R.id.red_seekbar);

    greenSeekBar = (SeekBar) v.findViewById(R.id.green_seekbar);

    blueSeekBar = (SeekBar) v.findViewById(R.id.blue_eeekbar);

    transparencyText = (TextView) v.findViewById(R.id.transparency_text);

    redText = (TextView) v.findViewById(R.id.red_text);
    
    greenText = (TextView) v.findViewById(R.id.green_text);
    
    blueText = (TextView) v.findViewById(R.id.blue_text);
    
    colorPreview = (ImageView) v.findViewById(R.id.color_preview);
    
    // Progress is set before the listeners are attached, so these calls fire no callback; the
    // explicit doRefresh calls below fill in the labels and preview.
    transparencySeekBar.setProgress(alpha);

    redSeekBar.setProgress(red);
    
    greenSeekBar.setProgress(green);
    
    blueSeekBar.setProgress(blue);

    transparencySeekBar.setOnSeekBarChangeListener(this);

    redSeekBar.setOnSeekBarChangeListener(this);
    
    greenSeekBar.setOnSeekBarChangeListener(this);
    
    blueSeekBar.setOnSeekBarChangeListener(this);
    
    // initialize the texts and the color preview
    doRefresh(transparencySeekBar, transparencySeekBar.getProgress());

    doRefresh(redSeekBar, redSeekBar.getProgress());

    doRefresh(greenSeekBar, greenSeekBar.getProgress());

    doRefresh(blueSeekBar, blueSeekBar.getProgress());

    // Show the dialog
    new AlertDialog.Builder(context)
    .setIcon(android.R.drawable.ic_dialog_info)
    .setTitle(R.string.select_notification_toast_background)
    .setView(v)
    .setNeutralButton(android.R.string.cancel, null) // no listener
    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
    {
      // Reads the bar positions at the moment OK is pressed, so moving the bars and then pressing
      // Cancel stores nothing.
      @Override
      public void onClick(DialogInterface dialog, int whichButton) 
      { 
        // build the selected color as a "#AARRGGBB" string and store it
        int alpha = transparencySeekBar.getProgress();

        int red = redSeekBar.getProgress();

        int green = greenSeekBar.getProgress();

        int blue = blueSeekBar.getProgress();

        Log.i(TAG, "alpha=" + alpha);
        Log.i(TAG, "red=" + red);
        Log.i(TAG, "green=" + green);
        Log.i(TAG, "blue=" + blue);

        mValue = "#";

        // Each channel becomes exactly two lowercase hex digits: values below 16 get a leading
        // zero and zero becomes "00"; e.g. alpha 221, red 68, green 5, blue 0 give "#dd440500",
        // which Color.parseColor reads back.
        if (alpha > 0)
        {
          if (alpha < 16)
          {
            mValue += "0";
          }

          mValue += Integer.toHexString(alpha);
        }
        else mValue += "00";

        if (red > 0)
        {
          if (red < 16)
          {
            mValue += "0";
          }

          mValue += Integer.toHexString(red);
        }
        else mValue += "00";

        if (green > 0)
        {
          if (green < 16)
          {
            mValue += "0";
          }

          mValue += Integer.toHexString(green);
        }
        else mValue += "00";

        if (blue > 0)
        {
          if (blue < 16)
          {
            mValue += "0";
          }

          mValue += Integer.toHexString(blue);
        }
        else mValue += "00";

        Log.i(TAG, "storing mValue=" + mValue);

        // Persisting here means the next showDialog parses these same channels back into the bars.
        setValue(mValue);
      } 
    } ).show();
  }  

  /**
   * Required by SeekBar.OnSeekBarChangeListener; only progress changes matter for this dialog.
   */
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) 
  {
    // ignoring it
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) 
  {
    // ignoring it
  }

  /**
   * Runs for both user drags and setProgress calls made once listeners are attached; fromTouch is
   * ignored so both refresh the display.
   */
  @Override
  public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) 
  {
    doRefresh(seekbar, progress);
  }

  /**
   * Finds which of the four bars sent the change by comparing with equals, updates only that bar's
   * label, then recomputes the preview from all four bars' current progress so it matches
   * whichever bar moved.
   */
  private void doRefresh(SeekBar seekbar, int progress)
  {
    if (seekbar.equals(transparencySeekBar))
    {
      transparencyText.setText(context.getString(R.string.transparency) + ": " + progress);
    }
    else if (seekbar.equals(redSeekBar))
    {
      redText.setText(context.getString(R.string.red) + ": " + progress);
    }
    else if (seekbar.equals(greenSeekBar))
    {
      greenText.setText(context.getString(R.string.green) + ": " + progress);
    }
    else if (seekbar.equals(blueSeekBar))
    {
      blueText.setText(context.getString(R.string.blue) + ": " + progress);
    }

    // update the preview with the currently selected color
    colorPreview.setBackgroundColor
    (Color.argb(transparencySeekBar.getProgress(), redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
  }
}
