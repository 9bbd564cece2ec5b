/*
 * A member's role; the Unity bridge sends its ordinal, so LISTENER arrives as 2.
 */
package com.taldelor.api.voichannel;

public enum MemberType {
   OWNER,
   SPEAKER,
   LISTENER
}
