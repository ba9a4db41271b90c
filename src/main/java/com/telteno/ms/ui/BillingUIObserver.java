/*
 * Presents the in-app billing UI for IabUIHelper: stage dialogs under one tag, status
 * notifications, a product picker and purchase-success handling. The picker fragment reads
 * SkuDetails and the helper's fragment tag from its arguments. On a choice it finds the helper,
 * moves it from WAIT_USER_PRODUCT_PROMPT to PURCHASING, records the product id through showMessage
 * and launches the purchase flow; on cancel it returns the helper to IDLE. showPurchaseSuccess
 * later reports the recorded product id to tracking.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.billing.v3.IabUIHelper;
import com.telteno.billing.v3.SkuDetails;
import com.telteno.common.NotificationHandler;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.LinkedList;

import junit.framework.Assert;

public class BillingUIObserver
    implements com.telteno.billing.v3.IabUIHelper.UiObserver
{
    public static class ProductListDialogFragment extends DialogFragment
    {

        /**
         * toArray into a SkuDetails array throws ArrayStoreException if the list holds anything
         * else; caller_tag must name the IabUIHelper fragment that the picker looks up later.
         */
        public static ProductListDialogFragment newInstance(ArrayList arraylist, String s)
        {
            ProductListDialogFragment productlistdialogfragment = new ProductListDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArray("products", (Parcelable[])arraylist.toArray(new SkuDetails[arraylist.size()]));
            bundle.putString("caller_tag", s);
            productlistdialogfragment.setArguments(bundle);
            return productlistdialogfragment;
        }

        @Override
        public final void onCreate(Bundle bundle)
        {
            super.onCreate(bundle);
            // Style 1 is DialogFragment.STYLE_NO_TITLE; theme 0 keeps the default theme.
            setStyle(1, 0);
        }

        @Override
        public void onCancel(DialogInterface dialoginterface)
        {
            super.onDismiss(dialoginterface);
            // The helper is expected to be waiting for the product choice; the assertion throws
            // otherwise, and the state is then reset to IDLE.
            com.telteno.billing.v3.IabUIHelper iabuihelper = (com.telteno.billing.v3.IabUIHelper)getFragmentManager().findFragmentByTag(getArguments().getString("caller_tag"));
            boolean flag;
            if (iabuihelper.state == com.telteno.billing.v3.IabUIHelper.State.WAIT_USER_PRODUCT_PROMPT)
            {
                flag = true;
            } else
            {
                flag = false;
            }
            Assert.assertTrue(flag);
            iabuihelper.state = com.telteno.billing.v3.IabUIHelper.State.IDLE;
        }

        @Override
        public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
        {
            View view = layoutinflater.inflate(0x7f040038, viewgroup);
            Parcelable aparcelable[] = getArguments().getParcelableArray("products");
            // Kept in argument order, so a clicked list position indexes the matching SkuDetails.
            final LinkedList products = new LinkedList();
            Parcelable aparcelable1[] = aparcelable;
            int i = aparcelable1.length;
            for (int j = 0; j < i; j++)
            {
                Parcelable parcelable = aparcelable1[j];
                products.add((SkuDetails)parcelable);
            }

            final ProductListAdapter adapter = new ProductListAdapter(getActivity(), products);
            ((ListView)view.findViewById(0x7f0c00d6)).setAdapter(adapter);
            ((ListView)view.findViewById(0x7f0c00d6)).setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterview, View view1, int position, long l)
                {
                    // The picker is dismissed before the purchase starts; when helper.helper is
                    // null nothing else happens and the helper state is left unchanged.
                    dismiss();
                    com.telteno.billing.v3.IabUIHelper iabuihelper = (com.telteno.billing.v3.IabUIHelper)getFragmentManager().findFragmentByTag(getArguments().getString("caller_tag"));
                    SkuDetails skudetails = (SkuDetails)products.get(position);
                    String s = skudetails.productId;
                    String s1 = skudetails.type;
                    if (iabuihelper.helper != null)
                    {
                        boolean flag;
                        if (iabuihelper.state == com.telteno.billing.v3.IabUIHelper.State.WAIT_USER_PRODUCT_PROMPT)
                        {
                            flag = true;
                        } else
                        {
                            flag = false;
                        }
                        Assert.assertTrue(flag);
                        // The state is switched before launching, and showMessage stores the
                        // product id that showPurchaseSuccess later reports.
                        iabuihelper.state = com.telteno.billing.v3.IabUIHelper.State.PURCHASING;
                        iabuihelper.observer.showMessage(s);
                        iabuihelper.helper.launchPurchaseFlow(iabuihelper.getActivity(), s, s1, iabuihelper.payload);
                    }
                }
            });
            return view;
        }

    }

    static class ProductListAdapter extends ArrayAdapter<SkuDetails>
    {

        @Override
        public View getView(int i, View view, ViewGroup viewgroup)
        {
            // Each row shows the title and price of the SkuDetails at the same index.
            View view1 = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(0x7f040051, viewgroup, false);
            TextView textview = (TextView)view1.findViewById(0x7f0c0137);
            TextView textview1 = (TextView)view1.findViewById(0x7f0c0136);
            SkuDetails skudetails = (SkuDetails)products.get(i);
            textview.setText(skudetails.title);
            textview1.setText(skudetails.price);
            return view1;
        }

        private final FragmentActivity activity;
        private final LinkedList products;

        public ProductListAdapter(FragmentActivity fragmentactivity, LinkedList linkedlist)
        {
            super(fragmentactivity, 0x7f040051, linkedlist);
            activity = fragmentactivity;
            products = linkedlist;
        }
    }


    public BillingUIObserver()
    {
        successDialogTag = "iab_dialog_success";
        callerTag = null;
        // callerTag stays null until showMessage, so tracking reports "unknown" if success comes
        // first.
        notificationHandler = new NotificationHandler(MobileSecurityApplication.getInstance());
    }

    @Override
    public final void showStatusDialog(int i, FragmentActivity fragmentactivity)
    {
        // Each purchase stage has its own dialog under one shared tag, so dismissDialog
        // closes whichever is showing. Unknown stages show nothing.
        switch (i)
        {
        case 0:
            AppDialog.showCategory1Dialog(6, "iab_dialog_purchase", fragmentactivity, null);
            return;

        case 1:
            AppDialog.showCategory2Dialog(108, null, "iab_dialog_purchase", fragmentactivity, null);
            return;

        case 2:
            AppDialog.showCategory2Dialog(111, null, "iab_dialog_purchase", fragmentactivity, null);
            return;

        case 3:
            AppDialog.showCategory2Dialog(109, null, "iab_dialog_purchase", fragmentactivity, null);
            return;

        case 4:
            AppDialog.showCategory1Dialog(7, "iab_dialog_purchase", fragmentactivity, null);
            return;

        case 5:
            AppDialog.showCategory2Dialog(110, null, "iab_dialog_purchase", fragmentactivity, null);
            break;

        default:
            break;
        }
    }

    @Override
    public final void dismissDialog(FragmentActivity fragmentactivity)
    {
        // Works for any stage because every stage dialog shares the iab_dialog_purchase tag.
        AppDialog.dismissDialog("iab_dialog_purchase", fragmentactivity);
    }

    @Override
    public final void showProductChooser(FragmentManager fragmentmanagerimpl, ArrayList arraylist, String s)
    {
        FragmentTransaction fragmenttransaction = fragmentmanagerimpl.beginTransaction();
        // Shown under the tag that showProductPrompt uses to find it; s is the helper's fragment
        // tag stored for the picker.
        ProductListDialogFragment.newInstance(arraylist, s).show(fragmenttransaction, "ProductListDialogFragment");
    }

    @Override
    public final void showPurchaseSuccess(final FragmentActivity fragmentactivity, String s)
    {
        // A null id closes the stage dialog and leaves without tracking, opening SafeloginActivity
        // with safe.show.home or a URL depending on a boolean resource.
        if (s == null)
        {
            AppDialog.dismissDialog("iab_dialog_purchase", fragmentactivity);
            if (fragmentactivity.getResources().getBoolean(0x7f0f0038))
            {
                Intent intent = new Intent(fragmentactivity, SafeloginActivity.class);
                intent.putExtra("safe.show.home", true);
                fragmentactivity.startActivity(intent);
                return;
            }
            UiHelper.openUrl(fragmentactivity, fragmentactivity.getResources().getString(0x7f080458));
            return;
        }
        AppDialog.showCategory7Dialog(605, null, "iab_dialog_success", fragmentactivity, new AppDialog.IDialogListener() {
            @Override
            public final void onDialogInput(int i, String s1)
            {
            }

            @Override
            public final void onDialogClosed(int i, String s1)
            {
                // Restart the calling activity so it can show the purchased state
                if ("iab_dialog_success".equals(s1))
                {
                    Intent intent = new Intent(fragmentactivity, fragmentactivity.getClass());
                    intent.putExtra("intent_purchase_success", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fragmentactivity.startActivity(intent);
                }
            }
        });
        // Tracked with the product id last passed to showMessage.
        TrackingHelper.getInstance().trackEvent(20, callerTag == null ? "unknown" : callerTag);
    }

    @Override
    public final void showStatus(int i)
    {
        // Only codes 1, 2 and 3 raise a notification; any other code is ignored.
        switch (i)
        {
        case 1:
            notificationHandler.show(-32);
            return;

        case 2:
            notificationHandler.show(-31);
            return;

        case 3:
            notificationHandler.show(-33);
            break;

        default:
            break;
        }
    }

    @Override
    public final void showProductPrompt(FragmentManager fragmentmanagerimpl)
    {
        ((DialogFragment)fragmentmanagerimpl.findFragmentByTag("ProductListDialogFragment")).dismiss();
    }

    @Override
    public final void showMessage(String s)
    {
        // Only records the text, which is read in showPurchaseSuccess for tracking.
        callerTag = s;
    }

    private final String successDialogTag;
    private String callerTag;
    private final NotificationHandler notificationHandler;

}
