package com.norvabex.sspsdk;

/** A loaded banner ad. */
public interface IQyBanner extends IQyAd {
}
