/*
 * Category of failure that VoiChannelAPIListener.onError reports.
 */
package com.taldelor.api.voichannel;

public enum ErrorType {
   NETWORK,
   SERVER,
   AUDIO
}
