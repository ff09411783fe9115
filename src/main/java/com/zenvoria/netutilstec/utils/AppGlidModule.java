package com.zenvoria.netutilstec.utils;

/**
 * Has no members; all behavior comes from the Glide base class it extends.
 */
public class AppGlidModule extends com.bumptech.glide.u62fu62eu646u628u62du62fu629.u623u628_2 {
}
