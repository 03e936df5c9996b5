/*
 * Shows a list of categories in a plain white, vertical RecyclerView built in code, with no layout
 * file. The host must call setCategories before the view is created. onAttach stores the context
 * cast to Activity, which both the view and the adapter need, so the host must be an Activity or
 * the cast fails.
 */
package ir.torravel.prestashop.Fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.Adapters.CategoriesAdapter;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {

    private Activity activity;
    private ArrayList<CategoryCore.Category> categories;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = new RecyclerView(activity);
        view.setBackgroundColor(Color.WHITE);
        view.setAdapter(new CategoriesAdapter(activity, categories));
        view.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return view;
    }

    /**
     * Must be called before onCreateView runs; the list is handed to the adapter as is, so a later
     * call does not update a view that is already built.
     */
    public void setCategories(ArrayList<CategoryCore.Category> categories) {
        this.categories = categories;
    }


}
