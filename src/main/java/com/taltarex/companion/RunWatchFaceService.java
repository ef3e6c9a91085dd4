/*
 * Shows a watch face that leaves the time to the system until a broadcast brings a pipe-separated
 * run summary, then draws an inflated layout of run figures onto the canvas. The service gets the
 * inflater, and the engine inflates a round or rectangular layout into the shared frame. The
 * engine registers a receiver while visible, and each intent looks up the views once, fills them
 * and switches between time mode and run mode. Ambient changes recolour every collected text view
 * and the frame background. In run mode, onDraw measures and lays out the frame to the canvas
 * bounds before drawing it.
 */
package com.taltarex.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RunWatchFaceService extends CanvasWatchFaceService {

    private LayoutInflater mInflater;
    private ViewGroup mFrameLayout;

    @Override
    public Engine onCreateEngine() {
        // The inflater is stored before the engine is built because onCreate and
        // onApplyWindowInsets both inflate the frame with it.
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {

        /**
         * These stay null until the first intent runs initFields; gotIntent treats a null intTime
         * as meaning the lookup has not happened yet.
         */
        private TextView intTime;
        private TextView intDist;
        private TextView intPace;
        private TextView time;
        private TextView dist;
        private TextView pace;
        private TextView heartRate;

        private TextView stageAction;
        private TextView stageLabel;
        private ImageView heartImage;

        private String data;
        private MyBroadcastReceiver receiver;
        private TextView mTextView;

        /**
         * Filled by findTextView, so setAmbient can recolour every looked-up text view, labels
         * included.
         */
        private List<TextView> textViewList = new ArrayList<>();
        private boolean displayTime = true;
        private boolean ambient = false;
        /**
         * Rectangular layout until the insets report a round screen.
         */
        private int activity = R.layout.rect_activity_my;

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            activity = insets.isRound() ? R.layout.round_activity_my : R.layout.rect_activity_my;
            // Inflating again replaces the frame made in onCreate with the layout that matches the
            // screen shape.
            mFrameLayout = (ViewGroup) mInflater.inflate(activity, null);
        }

        private void initFields() {
            intDist = findTextView(R.id.intDist);
            intPace = findTextView(R.id.intPace);
            intTime = findTextView(R.id.intTime);
            dist = findTextView(R.id.Dist);
            time = findTextView(R.id.Time);
            pace = findTextView(R.id.Pace);
            heartRate = findTextView(R.id.heartRate);
            stageAction = findTextView(R.id.stageAction);
            stageLabel = findTextView(R.id.stageLabel);

            // Labels are only looked up so their colours follow ambient mode
            findTextView(R.id.intDistLabel);
            findTextView(R.id.intPaceLabel);
            findTextView(R.id.intTimeLabel);
            findTextView(R.id.DistLabel);
            findTextView(R.id.TimeLabel);
            TextView paceLabel = findTextView(R.id.PaceLabel);
            TextView waitingLabel = findTextView(R.id.waitingLabel);

            // The layout's pace label text is overridden here.
            paceLabel.setText("Spot Pace");
            // initFields runs only once data has arrived, so the waiting message is hidden at that
            // point.
            waitingLabel.setVisibility(View.GONE);

            heartImage = (ImageView) mFrameLayout.findViewById(R.id.heartImage);
        }

        private TextView findTextView(int id) {
            TextView textView = (TextView) mFrameLayout.findViewById(id);
            textViewList.add(textView);
            return textView;
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            mFrameLayout = (ViewGroup) mInflater.inflate(activity, null);
            showTime(true);
        }

        /**
         * True hands the time to the system UI and makes onDraw paint plain black. False switches
         * to run mode and reapplies the current ambient colours so the frame matches the mode.
         */
        private void showTime(boolean b) {
            displayTime = b;
            setWatchFaceStyle(new WatchFaceStyle.Builder(RunWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(b)
                    .build());
            // Colours only matter when the frame is drawn, which happens only in run mode.
            if (!b) {
                setAmbient(isInAmbientMode());
            }
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Redraws on each tick so the face keeps up with the system time.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            setAmbient(inAmbientMode);
        }

        /**
         * Ambient mode gives white text on black; interactive mode gives black text on white.
         */
        private void setAmbient(boolean inAmbientMode) {
            ambient = inAmbientMode;
            for (TextView textView : textViewList) {
                textView.setTextColor(inAmbientMode ? Color.WHITE : Color.BLACK);

                // No anti-aliasing in ambient mode
                textView.getPaint().setAntiAlias(!inAmbientMode);
            }
            mFrameLayout.setBackgroundColor(inAmbientMode ? Color.BLACK : Color.WHITE);
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            if (displayTime) {
                canvas.drawColor(Color.BLACK);
            } else {
                // EXACTLY specs force the frame to the canvas size whatever the layout asks for.
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(bounds.width(),
                        View.MeasureSpec.EXACTLY);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bounds.height(),
                        View.MeasureSpec.EXACTLY);
                mFrameLayout.measure(widthMeasureSpec, heightMeasureSpec);

                // Lay out the frame to the canvas bounds, inset in ambient mode
                if (ambient) {
                    // A 5-pixel inset on each side; for 320 by 320 bounds the frame spans 5,5 to
                    // 315,315.
                    mFrameLayout.layout(5, 5,
                            bounds.width() - 5, bounds.height() - 5);
                } else {
                    mFrameLayout.layout(0, 0,
                            bounds.width(), bounds.height());
                }

                // Draw the frame layout to the canvas
                canvas.drawColor(ambient ? Color.BLACK : Color.WHITE);
                mFrameLayout.draw(canvas);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if(visible){
                // A fresh receiver is registered each time the face becomes visible and dropped
                // when it is hidden, so broadcasts sent while hidden are not delivered.
                receiver = new MyBroadcastReceiver();
                registerReceiver(receiver, new IntentFilter("com.taltarex.companion.BCAST"));
            }else if(receiver != null){
                unregisterReceiver(receiver);
                receiver = null;
            }
        }

        @Override
        public void onDestroy() {
            // Unregisters the receiver if the face is destroyed while still visible.
            if(receiver != null){
                unregisterReceiver(receiver);
                receiver = null;
            }
            super.onDestroy();
        }

        private void gotIntent(Intent intent){
            if(intent != null){
                String data = intent.getStringExtra("data");
                if (intTime == null) {
                    initFields();
                }

                // Null data or "completed" returns to time mode; any other value shows the run
                // figures.
                showTime(data == null || data.equals("completed"));
                if (intTime != null && data != null && !data.equals("completed")) {
                    // Fields are intTime, time, intDist, dist, intPace, pace, stageAction,
                    // stageLabel, heartRate and an optional zone, so at least nine are needed. For
                    // "1:00|10:00|0.2|1.5|5:00|6:40|Run|Stage 2|142|MED", heartRate shows 142 and
                    // the heart image comes from MED.
                    String[] split = data.split("\\|");
                    intTime.setText(split[0]);
                    time.setText(split[1]);
                    intDist.setText(split[2]);
                    dist.setText(split[3]);
                    intPace.setText(split[4]);
                    pace.setText(split[5]);

                    stageAction.setText(split[6]);
                    stageLabel.setText(split[7]);
                    String heartRateTxt = split[8];
                    heartRate.setText(heartRateTxt);

                    // A heart rate of "0" hides both the number and the heart icon.
                    if(heartRateTxt.equals("0")){
                        heartRate.setVisibility(View.GONE);
                        heartImage.setVisibility(View.GONE);
                    }else{
                        heartRate.setVisibility(View.VISIBLE);
                        heartImage.setVisibility(View.VISIBLE);
                        // The name must be LOW, MED or HIGH exactly. A missing or other zone keeps
                        // the current image.
                        if (split.length > 9) {
                            try {
                                heartImage.setImageResource(ZoneRelative.valueOf(split[9]).getImageResource());
                            } catch (IllegalArgumentException e) {
                                // unknown zone name: keep the current image
                            }
                        }
                    }
                    invalidate();

                } else {
                    // Redraws so the switch back to time mode shows at once.
                    invalidate();
                }
            }
        }

        /**
         * Forwards each broadcast matching the filter to gotIntent.
         */
        private class MyBroadcastReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                gotIntent(intent);
            }
        }

    }
}
