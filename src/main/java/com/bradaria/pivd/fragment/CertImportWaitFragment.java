/*
 * Shows one line of text asking the user to wait while a certificate is imported by hand, using
 * the platform's one-line list item layout instead of a layout of its own.
 */
package com.bradaria.pivd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradaria.pivd.R;

public class CertImportWaitFragment extends Fragment {

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
      // The platform list item layout holds a single TextView with the id text1, which
      // onViewCreated fills in; attachToRoot is false because the fragment manager adds the view
      // to the container.
      return inflater.inflate(android.R.layout.simple_list_item_1, container, false);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      /* Setup the instruction text. */
      TextView instructionText = (TextView) view.findViewById(android.R.id.text1);
      instructionText.setText(R.string.cert_manual_import_wait);

   }
}
