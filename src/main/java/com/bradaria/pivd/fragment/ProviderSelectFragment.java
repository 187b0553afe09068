/*
 * Shows six provider buttons and reports the user's choice to the host activity as an integer
 * code. onAttach keeps a weak reference to the context cast to ProviderSelectListener.
 * onViewCreated makes this fragment the click listener of every button. onClick maps the clicked
 * view's id to a code and hands it to the listener through notifyProvider.
 */
package com.bradaria.pivd.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradaria.pivd.R;

import java.lang.ref.WeakReference;

public class ProviderSelectFragment extends Fragment implements View.OnClickListener {

   private Button lanrilorButton;
   private Button entrustButton;
   private Button disaPurebredButton;
   private Button mideriaButton;
   private Button xtecButton;
   private Button yubikeyButton;

   /**
    * A weak reference does not stop the host activity from being collected; it is set in onAttach
    * and read on each click.
    */
   private WeakReference<ProviderSelectListener> listener;


   public static ProviderSelectFragment newInstance() {
      return new ProviderSelectFragment();
   }


   private void notifyProvider(int provider) {
      // Assumes onAttach has run and the referenced activity is still reachable, since get() is
      // dereferenced without a check.
      listener.get().onProviderSelected(provider);
   }

   @Override
   public void onAttach(Context context) {
      // The cast throws ClassCastException at attach time when the host context does not implement
      // ProviderSelectListener.
      listener = new WeakReference<>((ProviderSelectListener) context);
      super.onAttach(context);
   }

   @Override
   public void onClick(View view) {
      int id = view.getId();
      // The codes do not follow the order of the fields: entrust 1, mideria 2, DISA Purebred 3,
      // xtec 4, lanrilor 5, yubikey 6. SetPinFragment picks a separate policy for 1, and the
      // Purebred activation screen passes 3.
      switch (id) {
         case R.id.btn_entrust:
            notifyProvider(1);
            break;
         case R.id.btn_disa_purebred:
            notifyProvider(3);
            break;
         case R.id.btn_mideria:
            notifyProvider(2);
            break;
         case R.id.btn_xtec:
            notifyProvider(4);
            break;
         case R.id.btn_lanrilor:
            notifyProvider(5);
            break;
         case R.id.btn_yubikey:
            notifyProvider(6);
            break;
         // A click from any other view is ignored.
         default:
            break;
      }
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState) {
      return inflater.inflate(R.layout.provider_select_fragment, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // The button fields are only used here to attach listeners; onClick tells the source apart
      // by view id.
      entrustButton = (Button) view.findViewById(R.id.btn_entrust);
      disaPurebredButton = (Button) view.findViewById(R.id.btn_disa_purebred);
      mideriaButton = (Button) view.findViewById(R.id.btn_mideria);
      xtecButton = (Button) view.findViewById(R.id.btn_xtec);
      lanrilorButton = (Button) view.findViewById(R.id.btn_lanrilor);
      yubikeyButton = (Button) view.findViewById(R.id.btn_yubikey);

      entrustButton.setOnClickListener(this);
      disaPurebredButton.setOnClickListener(this);
      mideriaButton.setOnClickListener(this);
      xtecButton.setOnClickListener(this);
      lanrilorButton.setOnClickListener(this);
      yubikeyButton.setOnClickListener(this);
   }

   /**
    * Interface for receiving callbacks when the user selected a credentials provider.
    */
   public interface ProviderSelectListener {
      void onProviderSelected(int provider);
   }
}
