/*
 * Handles a click for the enclosing video view by tagging the click source by view type, then
 * choosing one of two enclosing-view calls by template mode.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a_2;

final class MBridgeVideoView$12$1 extends a_2 {
   final MBridgeVideoView$12 outer;

   MBridgeVideoView$12$1(MBridgeVideoView$12 enclosing) {
      this.outer = enclosing;
   }

   @Override
   protected final void onNoDoubleClick(View view) {
      // click source: 1 for a text view, 2 for anything else
      if(view instanceof TextView) {
         this.outer.this$0.b_3.setTriggerClickSource(1);
      } else {
         this.outer.this$0.b_3.setTriggerClickSource(2);
      }

      // The null check runs first so f() is never called on a missing mode; a missing mode or any
      // value other than 902 takes the "video_play_click" branch.
      if(this.outer.this$0.b_3.getRewardTemplateMode() != null && this.outer.this$0.b_3.getRewardTemplateMode().f() == 902) {
         MBridgeVideoView.access$69800(this.outer.this$0);
      } else {
         MBridgeVideoView.access$69900(this.outer.this$0, "video_play_click");
      }

   }
}
