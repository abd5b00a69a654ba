package com.ralmenex.fragment;

import android.support.v4.app.Fragment;

public class ServicesFragment extends Fragment {
}
