/*
 * Shows the server's users in a single TextView. Once the activity is created it posts a command
 * that reads the list through UserDao. On success the callback writes one "id: name" line per user
 * into that view; on failure it writes the failure message.
 */
package com.nd.smartcan.example;

import android.os.Bundle;
import android.widget.TextView;

import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.RequestCommand;
import com.nd.smartcan.frame.view.SmartCanActivity;

import java.util.List;

/**
 * Lists the users in a TextView.
 */
public class UsersActivity extends SmartCanActivity {

    private TextView mUsers;

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        mUsers = new TextView(this);
        setContentView(mUsers);
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        postCommand(new RequestCommand<List<User>>() {
            @Override
            public List<User> execute() throws Exception {
                // True makes the DAO answer from the server rather than its cache; CacheDaoTest
                // shows a forced list seeing a server-side edit.
                return new UserDao().list(null, true);
            }
        }, new CommandCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                StringBuilder text = new StringBuilder();
                // An empty list leaves the view empty, and ExampleRunner reads that as not loaded
                // yet.
                for (User user : users) {
                    text.append(user.id).append(": ").append(user.name).append('\n');
                }
                mUsers.setText(text);
            }

            @Override
            public void onFail(Exception exception) {
                mUsers.setText("failed: " + exception.getMessage());
            }
        });
    }
}
