package com.brivalor.stdapp;

/**
 * Media page of the favourites pager. A class of its own, so the pager can tell its page apart
 * from the media page of the other pagers.
 */
public class FavoriteMediaWidget extends MediaWidget {
}
