/*
 * Appends a clickable new-window icon to a TextView's trimmed text by adding three spaces and
 * placing both an ImageSpan and the given ClickableSpan on the middle space. Example: "Help"
 * becomes "Help   " (length 7), with both spans covering index 5 to 6.
 */
package com.telteno.ms.ui;

import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

class TextViewUtilities {
  static void setClickableImageLink(FragmentActivity activity, TextView text, ClickableSpan span){
    
    String aline = text.getText().toString().trim();
    SpannableString str = new SpannableString(aline.concat("   "));
    
    str.setSpan(new ImageSpan(activity, R.drawable.newwindow, 1), str.length() - 2, str.length() - 1
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    
    str.setSpan(span, str.length() - 2, str.length() - 1
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    
    // Without LinkMovementMethod the view would not pass taps on to the ClickableSpan.
    text.setMovementMethod(LinkMovementMethod.getInstance());
    text.setText(str);
    
  }
}
