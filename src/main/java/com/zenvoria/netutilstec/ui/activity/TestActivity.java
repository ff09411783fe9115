/*
 * Plays chosen frame ranges of one Lottie animation, with some ranges leading into the next.
 * Buttons 1, 2 and 4 each set a frame range, turn looping off, record the segment number in
 * current and play. The end listener reads current to chain segments: the end of segment 2 starts
 * a looping 112–202 range as segment 3, and the end of segment 4 plays frames 216–217 as segment
 * 5. The update listener logs the animated fraction on every frame.
 */
package com.zenvoria.netutilstec.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.utils.Logger;

public class TestActivity extends BaseActivity {

    private LottieAnimationView animation_views;
    private Button btn_play1;
    private Button btn_play2;
    private Button btn_play3;
    private Button btn_play4;
    //当前正在播放第几段
    private int current = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        animation_views = findViewById(R.id.animation_views);
        btn_play1 = findViewById(R.id.btn_play1);
        btn_play2 = findViewById(R.id.btn_play2);
        btn_play3 = findViewById(R.id.btn_play3);
        btn_play4 = findViewById(R.id.btn_play4);
        btn_play1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Segment 1 has no follow-up in the end listener, so playback stops after frame
                // 40.
                animation_views.setMinAndMaxFrame(0, 40);
                animation_views.loop(false);
                current = 1;
                animation_views.playAnimation();
            }
        });
        btn_play2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animation_views.setMinAndMaxFrame(40, 112);
                animation_views.loop(false);
                current = 2;
                animation_views.playAnimation();
            }
        });
        // Button 3 does nothing; segment 3 is reached only through the end of segment 2.
        btn_play3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btn_play4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animation_views.setMinAndMaxFrame(202, 216);
                animation_views.loop(false);
                current = 4;
                animation_views.playAnimation();
            }
        });


        animation_views.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Segment 3 loops, so it produces repeats rather than an end event, and the chain
                // stops there.
                if (current == 2) {
                    //姿态2 -> 姿态3
                    animation_views.setMinAndMaxFrame(112, 202);
                    animation_views.loop(true);
                    current = 3;
                    animation_views.playAnimation();
                }
                // The checks run in sequence, but the first branch sets current to 3, so one end
                // event never triggers both branches.
                if (current == 4) {
                    animation_views.setMinAndMaxFrame(216, 217);
                    animation_views.loop(false);
                    current = 5;
                    animation_views.playAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


        animation_views.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                       @Override
                                       public void onAnimationUpdate(ValueAnimator animation) {
                                           // The fraction runs from 0 to 1 across whatever frame
                                           // range is currently set, not across the whole
                                           // animation.
                                           float progress = animation.getAnimatedFraction();
                                           Logger.log("AMI", String.valueOf(progress));
                                       }
                                   }
        );

    }


}
