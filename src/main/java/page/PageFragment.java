/*
 * Builds a centered text page for a ViewPager. The position travels in the fragment's arguments,
 * and the text comes from the loader of the pager's adapter when the view is created.
 */
package page;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.pager.LoaderPagerAdapter;

/**
 * One page of a LoaderPagerAdapter: shows what the loader of its pager's adapter gives for its position.
 */
public class PageFragment extends Fragment {
    private static final String ARG_POSITION = "position";

    public static Fragment newInstance(int position) {
        Bundle arguments = new Bundle();
        // Arguments survive fragment recreation, unlike constructor parameters, so the position is
        // restored after a configuration change.
        arguments.putInt(ARG_POSITION, position);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        TextView content = new TextView(getContext());
        content.setGravity(Gravity.CENTER);
        // The container must be the ViewPager and its adapter a LoaderPagerAdapter; any other
        // parent or adapter makes these casts throw.
        LoaderPagerAdapter adapter = (LoaderPagerAdapter) ((ViewPager) viewGroup).getAdapter();
        content.setText(adapter.getLoader().load(getArguments().getInt(ARG_POSITION)));
        return content;
    }
}
