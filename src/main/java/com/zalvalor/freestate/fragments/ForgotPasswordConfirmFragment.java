/*
 * Confirmation shown after a password-reset email has been requested. Its back button returns to
 * the root of the back stack rather than to the email form.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;

public class ForgotPasswordConfirmFragment extends Fragment {

    MainActivity parent;
    View _view;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        _view = inflater.inflate(R.layout.fragment_forgot_password_confirm, container, false);

        parent = (MainActivity) getActivity();

        _view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.popToRoot();
            }
        });

        return _view;
    }
}
