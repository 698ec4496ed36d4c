/*
 * Pager adapter that makes one DocumentDetailFragment per document type, titled with the type's
 * name and given its code. It keeps a reference to the caller's list, so getCount follows that
 * list's size.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class DocumentsFragmentAdapter extends FragmentStatePagerAdapter {


    FragmentManager mFragman;
    Context mContext;
    ArrayList<MasterModel> documentTypes;

    public DocumentsFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public DocumentsFragmentAdapter(FragmentManager fragMan, Context context, ArrayList<MasterModel> documentTypes) {
        super(fragMan);
        this.documentTypes=new ArrayList<>();
        mContext = context;
        this.documentTypes=documentTypes;
        mFragman = fragMan;
    }

    @Override
    public Fragment getItem(int position) {

        // Each page is created from the type's code and the context given to the constructor.
        return DocumentDetailFragment.newInstance(documentTypes.get(position).getCode(),mContext);



    }

    @Override
    public int getCount() {
        return documentTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return documentTypes.get(position).getName();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // the pages show reloaded data.
        return 	POSITION_NONE;
    }

}
