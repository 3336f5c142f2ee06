/*
 * Abstract result observer whose subclasses supply the current activity. launchServiceLogin posts
 * a task through FlipboardManager that opens ServiceLoginActivity for the given service, tagged as
 * a relogin.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

public abstract class ServiceReloginHandler implements ServiceClient.ResultObserver<Map<String, Object>> {
    public void launchServiceLogin(final String service, final String message) {
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up only when the posted task runs, and the launch is
                // skipped if none exists or it is no longer active.
                FlipboardActivity activity = ServiceReloginHandler.this.getActivity();
                if (activity == null || !activity.isActive()) {
                    return;
                }
                Intent intent = new Intent(activity, ServiceLoginActivity.class);
                intent.putExtra("service", service);
                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                activity.startActivity(intent);
            }
        });
    }

    protected abstract FlipboardActivity getActivity();
}
