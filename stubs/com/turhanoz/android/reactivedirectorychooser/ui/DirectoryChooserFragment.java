// Replacement for the reactive directory chooser library, which no registry here serves: written
// from the app's calls. A dialog that lists the folders of the current folder: a tap opens one,
// ".." goes back up, and the buttons choose the current folder or cancel. The outcome goes to the
// activity when it implements OnDirectoryChooserFragmentInteraction.
package com.turhanoz.android.reactivedirectorychooser.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserFragment extends DialogFragment {

    private static final String ROOT = "root";
    private static final String UP = "..";

    private File mCurrentDirectory;
    private ArrayAdapter<String> mAdapter;
    private AlertDialog mDialog;

    public static DirectoryChooserFragment newInstance(File root) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ROOT, root.getAbsolutePath());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCurrentDirectory = new File(getArguments().getString(ROOT));
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mAdapter.getItem(position);
                openDirectory(UP.equals(name) ? mCurrentDirectory.getParentFile()
                        : new File(mCurrentDirectory, name));
            }
        });

        mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(mCurrentDirectory.getAbsolutePath())
                .setView(listView)
                .setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnDirectoryChooserFragmentInteraction listener = getListener();
                        if (listener != null) {
                            listener.onEvent(new OnDirectoryChosenEvent(mCurrentDirectory));
                        }
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnDirectoryChooserFragmentInteraction listener = getListener();
                        if (listener != null) {
                            listener.onEvent(new OnDirectoryCancelEvent());
                        }
                    }
                })
                .create();
        openDirectory(mCurrentDirectory);
        return mDialog;
    }

    private void openDirectory(File directory) {
        mCurrentDirectory = directory;
        List<String> names = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names);
        if (directory.getParentFile() != null) {
            names.add(0, UP);
        }
        mAdapter.clear();
        mAdapter.addAll(names);
        mDialog.setTitle(directory.getAbsolutePath());
    }

    private OnDirectoryChooserFragmentInteraction getListener() {
        if (getActivity() instanceof OnDirectoryChooserFragmentInteraction) {
            return (OnDirectoryChooserFragmentInteraction) getActivity();
        }
        return null;
    }
}
