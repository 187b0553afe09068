/*
 * Lists the key aliases a provider app reports and has the user grant each one through the Android
 * KeyChain chooser, then imports the certificates and hands off to PIN setup. onAttach fills
 * availableAliases, and each press of the add button copies it into pendingAliases. Each chooser
 * result removes one alias and reopens the chooser until none remain, and only then does the
 * import task start behind a progress dialog. On success the container is replaced with a
 * SetPinFragment. On a false result or an exception, derived credentials are cleared, a failure
 * toast is shown and the analytics user flow is failed.
 */
package com.bradaria.pivd.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanrilor.util.LanriLorLog;
import com.crittercism.app.Crittercism;
import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.R;
import com.bradaria.pivd.certificates.CertificateAliasReader;
import com.bradaria.pivd.task.ImportPurebredCertificateTask;
import com.bradaria.pivd.task.PivdManagedConfig;

import app.queue.TaskCallback;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class PureBredActivationFragment extends Fragment implements View.OnClickListener,
      KeyChainAliasCallback {

   private static final String TAG = "PureBredActivationFragment";

   /**
    * Weak reference to the attached context, used for toasts and as the import task's input; get()
    * can return null once the context is collected.
    */
   private WeakReference<Context> contextRef;
   /**
    * Aliases for up to three key types (authentication, signature, encryption), with nulls
    * dropped; rebuilt on every attach and never changed by the chooser walk.
    */
   private Set<String> availableAliases;
   /**
    * Working copy made per button press; each chosen alias is removed, and an empty set means
    * every alias has been granted.
    */
   private Set<String> pendingAliases;

   /**
    * Opens the system chooser with no key-type, issuer or host filter (port -1 means none) and
    * preselects previousAlias; the result comes back through alias().
    */
   private void startKeyChainChooser(String previousAlias) {
      KeyChain.choosePrivateKeyAlias(
            getActivity(),
            PureBredActivationFragment.this,
            null,
            null,
            null,
            -1,
            previousAlias);
   }

   /**
    * Builds the dialog without showing it; the caller owns show() and dismiss().
    */
   private ProgressDialog createProgressDialog(String title, String message) {
      ProgressDialog progressDialog = new ProgressDialog(getActivity());
      progressDialog.setTitle(title);
      progressDialog.setMessage(message);
      return progressDialog;
   }

   public static PureBredActivationFragment newInstance() {
      return new PureBredActivationFragment();
   }


   /**
    * Shared failure path for both import callbacks: drops any derived credentials stored so far
    * and closes the analytics flow opened in onClick as failed.
    */
   private void onStoreFailure() {
      CredentialsHelper.clearDerivedCredentials();
      Toast.makeText(contextRef.get(), R.string.store_credentials_failure, Toast.LENGTH_LONG).show();
      Crittercism.failUserFlow("Activate_Credential_Purebred");
   }

   /**
    * Reached only from alias() once pendingAliases is empty, so by then every reported alias has
    * been granted to this app.
    */
   private void importPurebredCertificates() {
      LanriLorLog.info(TAG, "Starting purebred credential activation.");
      final FragmentActivity activity = getActivity();
      final ProgressDialog progressDialog = createProgressDialog(
            getString(R.string.fetch_cert),
            getString(R.string.cert_fetch_wait));
      progressDialog.show();

      ImportPurebredCertificateTask importer = new ImportPurebredCertificateTask(
            "ImportPurebredTask");
      // The callback may run after the fragment was detached or the activity's state was saved,
      // so it uses the activity taken here and commits allowing state loss; a commit on an
      // activity destroyed meanwhile is dropped.
      importer.execute(new Context[]{contextRef.get()})
            .addListener(new TaskCallback<Boolean>() {
               @Override
               public void onSuccess(Boolean result) {
                  progressDialog.dismiss();
                  if (result) {
                     LanriLorLog.info(TAG, "Accessing purebred certificates from keychain success.");
                     // Provider index 3 with resetPin false and no current PIN: SetPinFragment
                     // picks its default policy for any index except 1, and skips the old-PIN page
                     // because ResetPin is false.
                     SetPinFragment setPinFragment = SetPinFragment.newInstance(3, false, null);
                     activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, setPinFragment).commitAllowingStateLoss();
                  } else {
                     LanriLorLog.error(TAG, "Error while importing purebred cert.");
                     Crittercism.leaveBreadcrumb("Activate_Credential_Purebred - error importing purebred certificate");
                     onStoreFailure();
                  }
               }

               @Override
               public void onFailure(Exception exception) {
                  LanriLorLog.error(TAG, "Exception while importing purebred cert." + exception);
                  progressDialog.dismiss();
                  onStoreFailure();
                  Crittercism.leaveBreadcrumb("Activate_Credential_Purebred - error importing purebred certificate: "
                        + exception.getMessage());
               }
            });
   }

   @Override
   public void alias(@Nullable final String alias) {
      // KeyChain delivers this callback off the UI thread, and the chooser restart and progress
      // dialog must run on it. A null alias (chooser cancelled or no key picked) stops the walk
      // without importing; pendingAliases is left as is, and the next button press rebuilds it.
      this.getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (alias == null) {
               LanriLorLog.error(TAG, "No valid credentials returned from android keychain!");
               Crittercism.leaveBreadcrumb("Activate_Credential_Purebred - no valid credentials returned from android keychain");
            } else {
               // For example, pending {A, S, E} and the user picks A: the set becomes {S, E} and
               // the chooser reopens preselecting whichever one the HashSet iterates first.
               // Picking an alias outside the set removes nothing, so the same aliases are offered
               // again.
               pendingAliases.remove(alias);
               if (!pendingAliases.isEmpty()) {
                  startKeyChainChooser(pendingAliases.iterator().next());
               } else {
                  importPurebredCertificates();
               }
            }
         }
      });
   }

   @Override
   public void onAttach(@NonNull Context context) {
      super.onAttach(context);
      contextRef = new WeakReference<>(context);
      // A new set on every attach, so aliases from an earlier attach never carry over.
      availableAliases = new HashSet<>();
      try {
         CertificateAliasReader aliasReader = new CertificateAliasReader(contextRef.get());
         availableAliases.add(aliasReader.getAliasForType(KeyStoreType.AUTHENTICATION));
         availableAliases.add(aliasReader.getAliasForType(KeyStoreType.SIGNATURE));
         availableAliases.add(aliasReader.getAliasForType(KeyStoreType.ENCRYPTION));
         // Removing null also collapses the case where every lookup returned null into an empty
         // set.
         availableAliases.remove(null); // a type the Purebred app gives no certificate for
      } catch (Exception e) {
         LanriLorLog.error(TAG, "Exception while querying Purebred app for credential aliases." + e);
      }
      // With no aliases the button stays active, but onClick then finds an empty set and opens no
      // chooser.
      if (availableAliases.isEmpty()) {
         Toast.makeText(getActivity(), R.string.launch_purebred, Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public void onClick(View view) {
      int id = view.getId();
      switch (id) {
         case R.id.btn_purebred_add_cert:
            Crittercism.beginUserFlow("Activate_Credential_Purebred");
            // Copied so that a cancelled or repeated walk still starts from the full set of
            // reported aliases.
            pendingAliases = new HashSet<>(availableAliases);
            if (!pendingAliases.isEmpty()) {
               startKeyChainChooser(pendingAliases.iterator().next());
            }
            break;
         default:
            break;
      }
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.purebred_activation_fragment, container, false);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      Button purebredButton = (Button) view.findViewById(R.id.btn_purebred_add_cert);
      purebredButton.setOnClickListener(this);

      /* Show the server address to the user. */
      TextView instructions = (TextView) view.findViewById(R.id.aw_disa_provider_srv_address);
      // The text comes from the app's managed configuration, read with the activity as context.
      instructions.setText(PivdManagedConfig.getPivdInstructions(getActivity()));
   }


}
