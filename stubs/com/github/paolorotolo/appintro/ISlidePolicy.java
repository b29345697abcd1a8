// Stand-in for AppIntro's ISlidePolicy (com.github.paolorotolo:appintro), which no registry serves here.
package com.github.paolorotolo.appintro;

public interface ISlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
