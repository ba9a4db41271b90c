/*
 * Handles input from the number selection dialog by copying the chosen number into the fragment's
 * alert field, dismissing the dialog and clearing the pending list.
 */
package com.telteno.ms.ui;

class TrustedNumberSelectionListener implements AppDialog.IDialogListener {
   private TrustedNumberFragment fragment;


   TrustedNumberSelectionListener(TrustedNumberFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onDialogClosed(int category, String action) {
      ;
   }

   @Override
   public final void onDialogInput(int category, String action) {
      // The category argument is used as an index into the fragment's pending number list.
      String number = (String)this.fragment.selectableNumbers.get(category);
      this.fragment.alertNumberField.setText(number);
      AppDialog.dismissDialog("trusted_number_selection", this.fragment.getActivity());
      // Clearing the list marks the choice as done for onResume and onPause.
      this.fragment.selectableNumbers = null;
   }
}
