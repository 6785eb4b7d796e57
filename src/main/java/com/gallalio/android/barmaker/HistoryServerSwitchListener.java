/*
 * Starts or stops the fragment's history web server when the switch is toggled, and shows the
 * server URL in the switch text while it runs. Toggles are ignored once the fragment has no
 * activity.
 */
package com.gallalio.android.barmaker;

import android.widget.CompoundButton;

import com.gallalio.ssaobjia.R;

class HistoryServerSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    private final HistoryListFragment fragment;
    HistoryServerSwitchListener(HistoryListFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(fragment.activity == null)
            return;

        if(isChecked)
        {
            // An existing server is reused, so toggling on twice without toggling off does not
            // create a second one.
            if(fragment.server == null)
            {
                fragment.server = new com.gallalio.android.barmaker.scanner.WebServer(fragment.activity);
            }
            fragment.server.enableHistory();
            fragment.server.startServer();
            // The server_prompt string is formatted with the server's URL.
            buttonView.setText(String.format(fragment.getString(R.string.server_prompt), fragment.server.getUrl()));
        }
        else
        {
            if(fragment.server != null)
            {
                fragment.server.stopServer();
                // Dropping the reference means the next toggle on creates a new server.
                fragment.server = null;
            }
            buttonView.setText(R.string.history_server_off_prompt);
        }
    }
}
