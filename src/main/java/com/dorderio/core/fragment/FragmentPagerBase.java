/*
 * Pager adapter base that hosts one Fragment per page and keeps them in the fragments list,
 * indexed by position, with null for pages not attached. Page adds and removes made during an
 * update pass are batched into a single FragmentTransaction in curTransaction, which finishUpdate
 * commits. setPrimaryItem tracks the visible page in curPrimary and toggles its menu and
 * user-visible flags. saveState and restoreState persist attached fragments through the
 * FragmentManager under keys made of "f" plus the position. Subclasses supply page fragments
 * through getItem.
 */
package com.dorderio.core.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.dorderio.core.util.LogsKt;

import java.util.ArrayList;

public abstract class FragmentPagerBase extends PagerAdapter {
    public FragmentTransaction curTransaction = null;
    public ArrayList<Fragment> fragments = new ArrayList<>();
    public Fragment curPrimary = null;
    public final FragmentManager fragmentManager;

    /**
     * Called only when no cached fragment exists at position i3, and must return the fragment for
     * that page.
     */
    public abstract Fragment getItem(int i3);

    public FragmentPagerBase(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void destroyItem(@NonNull ViewGroup viewGroup, int i3, @NonNull Object obj) {
        Fragment fragment = (Fragment) obj;
        // Opens the shared transaction lazily, so every removal in one pass is committed together
        // in finishUpdate.
        if (this.curTransaction == null) {
            this.curTransaction = this.fragmentManager.beginTransaction();
        }
        LogsKt.verbose("Removing item #" + i3 + ": f=" + obj + " v=" + fragment.getView());
        // Clears the slot but keeps the list length, so later pages keep their indexes.
        this.fragments.set(i3, null);
        this.curTransaction.remove(fragment);
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void finishUpdate(@NonNull ViewGroup viewGroup) {
        FragmentTransaction fragmentTransaction = this.curTransaction;
        if (fragmentTransaction != null) {
            try {
                // Commits synchronously without failing when state is already saved. If it throws,
                // the warning is logged and curTransaction stays set, so later adds and removes
                // join that same transaction.
                fragmentTransaction.commitNowAllowingStateLoss();
                this.curTransaction = null;
            } catch (Throwable th) {
                LogsKt.warn(th);
            }
        }
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup viewGroup, int i3) {
        // Reuses the cached fragment for this position; in that case nothing is added to the
        // transaction.
        if (this.fragments.size() > i3) {
            Fragment fragment = this.fragments.get(i3);
            if (fragment != null) {
                return fragment;
            }
        }
        if (this.curTransaction == null) {
            this.curTransaction = this.fragmentManager.beginTransaction();
        }
        Fragment item = getItem(i3);
        LogsKt.verbose("Adding item #" + i3 + ": f=" + item);
        // Pads with nulls so the set below is valid. For example, with size 1 and i3 equal to 3,
        // three nulls are added, giving size 4, and slot 3 then receives the new fragment.
        while (this.fragments.size() <= i3) {
            this.fragments.add(null);
        }
        // New pages start hidden; setPrimaryItem later turns the menu and visibility on for the
        // current page.
        item.setMenuVisibility(false);
        item.setUserVisibleHint(false);
        this.fragments.set(i3, item);
        // Adds the fragment into the pager's container by id, which is why startUpdate rejects a
        // pager without an id.
        this.curTransaction.add(viewGroup.getId(), item);
        return item;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
        // Identity check: a view belongs to the page whose fragment's root view it is.
        return ((Fragment) obj).getView() == view;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        if (parcelable != null) {
            Bundle bundle = (Bundle) parcelable;
            bundle.setClassLoader(classLoader);
            // Cached fragments are dropped before rebuilding from the bundle, so positions absent
            // from it stay null.
            this.fragments.clear();
            for (String str : bundle.keySet()) {
                // Only "f" keys are read, as saveState writes them: "f3" yields position 3. A key
                // such as "fx" would make parseInt throw NumberFormatException.
                if (str.startsWith("f")) {
                    int parseInt = Integer.parseInt(str.substring(1));
                    Fragment fragment = this.fragmentManager.getFragment(bundle, str);
                    if (fragment != null) {
                        while (this.fragments.size() <= parseInt) {
                            this.fragments.add(null);
                        }
                        fragment.setMenuVisibility(false);
                        this.fragments.set(parseInt, fragment);
                    } else {
                        // A fragment that cannot be found is logged and its position left null, so
                        // instantiateItem creates a new one later.
                        LogsKt.logWarning("Bad fragment at key ".concat(str));
                    }
                }
            }
        }
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public Parcelable saveState() {
        // Stays null when no fragment qualifies, so the adapter then saves no state at all.
        Bundle bundle = null;
        for (int i3 = 0; i3 < this.fragments.size(); i3++) {
            Fragment fragment = this.fragments.get(i3);
            // Skips empty slots, fragments not added to the manager, and any fragment that is a
            // Marker.
            if (fragment != null && fragment.isAdded() && !(fragment instanceof Marker)) {
                if (bundle == null) {
                    bundle = new Bundle();
                }
                this.fragmentManager.putFragment(bundle, "f" + i3, fragment);
            }
        }
        return bundle;
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void setPrimaryItem(@NonNull ViewGroup viewGroup, int i3, @NonNull Object obj) {
        Fragment fragment = (Fragment) obj;
        // Acts only when the page changes, so repeated calls for the same fragment do nothing.
        if (fragment != this.curPrimary) {
            Fragment fragment2 = this.curPrimary;
            if (fragment2 != null) {
                fragment2.setMenuVisibility(false);
                this.curPrimary.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            this.curPrimary = fragment;
        }
    }

    @Override // androidx.viewpager.widget.PagerAdapter
    public void startUpdate(@NonNull ViewGroup viewGroup) {
        // -1 is View.NO_ID; instantiateItem needs a real container id to add fragments.
        if (viewGroup.getId() == -1) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }
}
