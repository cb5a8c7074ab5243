/*
 * Gives a framework PreferenceActivity an AppCompat action bar and theming by forwarding lifecycle
 * callbacks, content-view calls, menu inflation and title changes to one lazily created
 * AppCompatDelegate. Subclasses call getSupportActionBar and setContentView as usual, and the
 * delegate builds its decor around whatever content they set. In most lifecycle methods the
 * forward runs after the super call; onCreate is the exception.
 */
package com.lantavel.colorcam.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * PreferenceActivity that routes its content and action bar handling through an AppCompat delegate.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity
{
  /**
   * Created on first use by getDelegate and kept for the activity's lifetime, so every forwarded
   * call reaches the same delegate.
   */
  private AppCompatDelegate delegate;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The view factory is installed before super.onCreate because AppCompat must hook the layout
    // inflater before any view of this activity is inflated.
    getDelegate().installViewFactory();
    getDelegate().onCreate((savedInstanceState));

    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  public ActionBar getSupportActionBar()
  {
    return getDelegate().getSupportActionBar();
  }

  @Override
  public MenuInflater getMenuInflater()
  {
    return getDelegate().getMenuInflater();
  }

  /**
   * Content goes inside the delegate's decor instead of straight into the window, which is what
   * places the support action bar above it.
   */
  @Override
  public void setContentView(int layoutResID)
  {
    getDelegate().setContentView(layoutResID);
  }

  @Override
  public void setContentView(View view)
  {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    getDelegate().setContentView(view, params);
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params)
  {
    getDelegate().addContentView(view, params);
  }

  @Override
  protected void onPostResume()
  {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color)
  {
    super.onTitleChanged(title, color);
    getDelegate().setTitle(title);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    getDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    getDelegate().onStop();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override
  public void invalidateOptionsMenu()
  {
    getDelegate().invalidateOptionsMenu();
  }

  private AppCompatDelegate getDelegate()
  {
    if (delegate == null)
    {
      // No callback is passed to the delegate.
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }
}
