package com.allarel.nextpvr;

/**
 * Callback indicating new listings are available for a channel.
 */
interface ListingsAvailableCallback {
    /**
     * Receives the channel whose listings are now ready.
     */
    void listingsAvailable(Channel channel);
}
