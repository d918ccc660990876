package ro.mivetor.android.GuerrillaLogout.extensions;

import ro.mivetor.android.GuerrillaLogout.ui.BaseActivity;

/**
 * Told of player events by BaseActivity.doEvent.
 */
public interface PlayerEventListener {
    void onEvent(BaseActivity activity);
}
