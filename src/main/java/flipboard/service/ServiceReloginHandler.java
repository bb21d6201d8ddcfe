/*
 * Asks the user to sign in again to a service. showReloginDialog posts to the UI thread, and when
 * the activity from getActivity is present and active, it opens a login screen for that service.
 */
package flipboard.service;

import android.content.Intent;
import android.os.Bundle;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LoginFragment;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

/**
 * Basic handler for service relogins.
 *
 * Call {@link #showReloginDialog(String, String)} to ask the user to log in to the service again.
 */
public abstract class ServiceReloginHandler implements Flap.ResultObserver<Map<String, Object>> {
    /**
     * May return null, in which case no login screen is opened.
     */
    public abstract FlipboardActivity getActivity();

    public void showReloginDialog(final String service, final String message) {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FlipboardActivity activity = getActivity();
                if (activity != null && activity.active) {
                    LoginFragment fragment = null;
                    // Only "facebook" gets a LoginFragment added over the content view, carrying
                    // the relogin action, the error message and a request for publish permissions;
                    // the fragment also keeps a reference to this handler.
                    if ("facebook".equals(service)) {
                        Bundle args = new Bundle();
                        args.putSerializable("fragmentAction", LoginFragment.Action.RELOGIN_TO_FACEBOOK_SERVICE);
                        args.putSerializable("errorMessage", message);
                        args.putBoolean("requestingPublishPermissions", true);
                        fragment = new LoginFragment();
                        fragment.setArguments(args);
                        fragment.reloginHandler = ServiceReloginHandler.this;
                        fragment.errorMessage = message;
                    }
                    if (fragment != null) {
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(android.R.id.content, fragment)
                                .commit();
                    } else {
                        // Any other service opens ServiceLoginActivity with the service name and a
                        // relogin origin marker.
                        Intent loginIntent = new Intent(activity, ServiceLoginActivity.class);
                        loginIntent.putExtra("service", service);
                        loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                        activity.startActivity(loginIntent);
                    }
                }
            }
        });
    }
}
