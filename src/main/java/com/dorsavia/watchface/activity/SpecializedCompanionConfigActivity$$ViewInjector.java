/*
 * Binds views from a layout source into the activity's annotated fields and wires three buttons'
 * clicks to the activity's chooser and toggle methods. reset later clears those field references.
 */
package com.dorsavia.watchface.activity;

import android.support.v7.widget.SwitchCompat;
import android.support.wearable.view.CircledImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dorsavia.watchface.R;

public class SpecializedCompanionConfigActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SpecializedCompanionConfigActivity target, Object source) {
    View view;
    // Each lookup is required, so the layout must contain every id used here, and the description
    // string names the field or method for the finder's error.
    view = finder.findRequiredView(source, R.id.circleColor, "field 'circleColor'");
    target.circleColor = (CircledImageView) view;
    view = finder.findRequiredView(source, R.id.txtColor, "field 'txtColor'");
    target.txtColor = (TextView) view;
    view = finder.findRequiredView(source, R.id.txtUnits, "field 'txtUnits'");
    target.txtUnits = (TextView) view;
    view = finder.findRequiredView(source, R.id.txtAnimations, "field 'txtAnimations'");
    target.txtAnimations = (TextView) view;
    view = finder.findRequiredView(source, R.id.switchAnimations, "field 'switchAnimations'");
    target.switchAnimations = (SwitchCompat) view;
    view = finder.findRequiredView(source, R.id.btnColor, "method 'chooseColor'");
    // The debouncing listener drops rapid repeat taps, so a double tap opens only one dialog.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.chooseColor();
        }
      });
    view = finder.findRequiredView(source, R.id.btnUnits, "method 'chooseUnits'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.chooseUnits();
        }
      });
    // The animations row calls toggleUseAnimations, which flips the switch; the switch's own
    // change listener then sends the value.
    view = finder.findRequiredView(source, R.id.btnAnimations, "method 'toggleUseAnimations'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.toggleUseAnimations();
        }
      });
  }

  /**
   * Only the five view fields are cleared; the click listeners set on the views still hold the
   * target.
   */
  public static void reset(SpecializedCompanionConfigActivity target) {
    target.circleColor = null;
    target.txtColor = null;
    target.txtUnits = null;
    target.txtAnimations = null;
    target.switchAnimations = null;
  }
}
