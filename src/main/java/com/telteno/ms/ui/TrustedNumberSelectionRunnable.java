/*
 * Shows the number selection dialog for the fragment's pending numbers, passing them in the dialog
 * parameters and linking the listener that handles the chosen entry.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

class TrustedNumberSelectionRunnable implements Runnable {
   private TrustedNumberFragment fragment;
   private TrustedNumberSelectionListener dialogListener;


   TrustedNumberSelectionRunnable(TrustedNumberFragment fragment, TrustedNumberSelectionListener dialogListener) {
      this.fragment = fragment;
      this.dialogListener = dialogListener;
   }

   @Override
   public void run() {
      Bundle params = new Bundle();
      // The list is read when the runnable runs, not when it is posted.
      params.putStringArrayList("param1", this.fragment.selectableNumbers);
      // The tag given here is the one the fragment and the listener use to dismiss the dialog.
      AppDialog.showCategory4Dialog(302, params, "trusted_number_selection", this.fragment.getActivity(), this.dialogListener);
   }
}
