package com.belnozo.util.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * {@link Fragment} class that extends its lifecycle with additional callbacks for subclasses
 * to override. The new methods are {@link #onInitialize()}, {@link #onTerminate()},
 * and {@link #onUserInteraction()}.
 * <br/>
 * <p><p>
 * Note that {@link #onCreate(Bundle)} invokes {@link #onInitialize()} and {@link #onDestroy()}
 * invokes {@link #onTerminate()}; it is suggested that subclass implementations continue to make
 * the appropriate super calls when these methods are overridden.
 */
public abstract class KioskFragment extends Fragment {
  /**
   * Simple invocation for logging. Nothing more nothing less.
   */
  @Override
  public void onAttach( final Context context ) {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onAttach" ) );
    super.onAttach( context );

  }

  /**
   * Hook for user code in place of {@link #onCreate(Bundle)}.
   */
  public void onInitialize() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onInitialize" ) );

  }

  /**
   * Performs the hook for user code via {@link #onInitialize()} and logs along the way.
   */
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    onInitialize();
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onCreate" ) );
    super.onCreate( savedInstanceState );

  }

  /**
   * Simply logs along the way.
   * @return the {@link View} specified by the parent.
   */
  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onCreateView" ) );
    return super.onCreateView( inflater, container, savedInstanceState );
  }

  /**
   * Simply logs along the way.
   */
  @Override
  public void onViewCreated( View view, Bundle savedInstanceState ) {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onViewCreated" ) );
    super.onViewCreated( view, savedInstanceState );
  }

  /**
   * Simply logs along the way.
   */
  @Override
  public void onActivityCreated( Bundle savedInstanceState ) {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onActivityCreated" ) );
    super.onActivityCreated( savedInstanceState );

  }

  /**
   * Simply logs along the way.
   */
  @Override
  public void onStart() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onStart" ) );
    super.onStart();

  }

  /**
   * Simply logs along the way.
   */
  @Override
  public void onResume() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onResume" ) );
    super.onResume();

  }

  /**
   * Simply logs along the way.
   */
  @Override
  public void onPause() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onPause" ) );
    super.onPause();

  }

  /**
   * Simply logs along the way.
   */
  @Override
  public void onStop() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onStop" ) );
    super.onStop();

  }

  /**
   * Simply logs along the way.
   */
  @Override
  public void onDestroyView() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onDestroyView" ) );
    super.onDestroyView();

  }

  /**
   * Hook for user code in place of {@link #onDestroy()}.
   */
  public void onTerminate() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onTerminate" ) );

  }

  /**
   * Performs the hook for user code via {@link #onTerminate()} and logs along the way.
   */
  @Override
  public void onDestroy() {
    onTerminate();
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onDestroy" ) );
    super.onDestroy();

  }

  /**
   * Simply logs along the way.
   */
  @Override
  public void onDetach() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onDetach" ) );
    super.onDetach();

  }

  /**
   * Hook for user code, invoked on user interaction.
   */
  public void onUserInteraction() {
    Log.d( "Scan2Deploy", String.format( "%s %s", getClass().getSimpleName(), "onUserInteraction" ) );

  }
}
