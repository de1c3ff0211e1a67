package com.welsanor.meetMe.data;

import androidx.annotation.NonNull;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Class to represent a single participant that can exist in a conference.
 */

public final class ConferenceParticipant {

    /**
     * Defines the roles that a participant has in a conference.
     */
    public enum JoinRole {
        /**
         * User is the role used when none is given.
         */
        User, Admin;
    }

    /**
     * Defines the options that a participant chooses upon joining a conference.
     */
    public enum JoinOption {
        /**
         * Listen is the option used when none is given.
         */
        ListenAndTalk, Listen, Talk;
    }

    // The unique id of the participant.
    @NonNull public String uniqueId;
    // The server identifier of the participant.
    @NonNull public String identifier;
    // The number associated with the participant.
    @NonNull public String number;
    // Associated Caller ID Name with the participant.
    @NonNull public String callerIdName;
    // Associated Caller ID Number with the participant.
    @NonNull public String callerIdNumber;
    // The moment in time that the participant joined the conference.
    public long joinTime;
    // Represents the muted state as viewed by the user.
    public boolean muted;
    // The role of the participant, either an admin or a user.
    public final @NonNull JoinRole joinRole;
    // The joining option of the participant.
    public final @NonNull JoinOption joinOption;
    // The group ID that is associated with the participant.
    public @NonNull String groupId;

    /**
     * Instantiate a new participant.
     */
    public ConferenceParticipant(@NonNull String uniqueId, @NonNull String identifier,
                                 @NonNull String number, @NonNull String callerIdName,
                                 @NonNull String callerIdNumber, long joinTime, boolean muted,
                                 @NonNull JoinRole joinRole, @NonNull JoinOption joinOption,
                                 @NonNull String groupId){
        this.uniqueId = uniqueId;
        this.identifier = identifier;
        this.number = number;
        this.callerIdName = callerIdName;
        this.callerIdNumber = callerIdNumber;
        this.joinTime = joinTime;
        this.muted = muted;
        this.joinRole = joinRole;
        this.joinOption = joinOption;
        this.groupId = groupId;
    }

    /**
     * Instantiate a new participant, using defaults for every value whose bit is set in the mask.
     */
    public ConferenceParticipant(String uniqueId, String identifier, String number,
                                 String callerIdName, String callerIdNumber, long joinTime,
                                 boolean muted, JoinRole joinRole, JoinOption joinOption,
                                 String groupId, int mask, DefaultConstructorMarker marker){
        // Bits 0x1 to 0x200 stand for the ten parameters in order, and a set bit swaps in the
        // default: strings become "", joinTime becomes now, muted false, role User, option Listen.
        // Mask 0x21 resets uniqueId and joinTime. The groupId test is written the other way round
        // but has the same effect.
        this((mask & 1) != 0 ? "" : uniqueId, (mask & 2) != 0 ? "" : identifier,
                (mask & 4) != 0 ? "" : number, (mask & 8) != 0 ? "" : callerIdName,
                (mask & 0x10) != 0 ? "" : callerIdNumber,
                (mask & 0x20) != 0 ? System.currentTimeMillis() : joinTime,
                (mask & 0x40) != 0 ? false : muted, (mask & 0x80) != 0 ? JoinRole.User : joinRole,
                (mask & 0x100) != 0 ? JoinOption.Listen : joinOption,
                (mask & 0x200) == 0 ? groupId : "");
    }

    /**
     * Create a new {@link ConferenceParticipant}.
     */
    public ConferenceParticipant(){
        // joinTime defaults to the moment of creation, so two default participants made in
        // different milliseconds are not equal.
        this("", "", "", "", "", System.currentTimeMillis(),
                false, JoinRole.User, JoinOption.Listen, "");
    }

    /**
     * Copy of the given participant, keeping its own value wherever the bit is set in the mask.
     */
    public static ConferenceParticipant copy$default(ConferenceParticipant participant,
                                                     String uniqueId, String identifier,
                                                     String number, String callerIdName,
                                                     String callerIdNumber, long joinTime,
                                                     boolean muted, JoinRole joinRole,
                                                     JoinOption joinOption, String groupId,
                                                     int mask, Object marker) {
        // Here a set bit keeps the participant's own value and a clear bit takes the argument;
        // mask 0x3FF (all ten bits) returns a copy equal to the original.
        return participant.copy((mask & 1) != 0 ? participant.uniqueId : uniqueId,
                (mask & 2) != 0 ? participant.identifier : identifier,
                (mask & 4) != 0 ? participant.number : number,
                (mask & 8) != 0 ? participant.callerIdName : callerIdName,
                (mask & 0x10) != 0 ? participant.callerIdNumber : callerIdNumber,
                (mask & 0x20) != 0 ? participant.joinTime : joinTime,
                (mask & 0x40) != 0 ? participant.muted : muted,
                (mask & 0x80) != 0 ? participant.joinRole : joinRole,
                (mask & 0x100) != 0 ? participant.joinOption : joinOption,
                (mask & 0x200) != 0 ? participant.groupId : groupId);
    }

    @NonNull
    public ConferenceParticipant copy(@NonNull String uniqueId, @NonNull String identifier,
                                      @NonNull String number, @NonNull String callerIdName,
                                      @NonNull String callerIdNumber, long joinTime,
                                      boolean muted, @NonNull JoinRole joinRole,
                                      @NonNull JoinOption joinOption, @NonNull String groupId) {
        // Always builds a new instance; the receiver is left unchanged.
        return new ConferenceParticipant(uniqueId, identifier, number, callerIdName,
                callerIdNumber, joinTime, muted, joinRole, joinOption, groupId);
    }

    /**
     * Utility method used to give this participant the same contents of the given one.
     *
     * @param participantToCopy get contents to copy from
     */
    public void copyFrom(@NonNull ConferenceParticipant participantToCopy) {
        // uniqueId, joinRole and joinOption are not copied, so the two participants can still
        // differ in equals afterwards.
        identifier = participantToCopy.identifier;
        number = participantToCopy.number;
        callerIdName = participantToCopy.callerIdName;
        callerIdNumber = participantToCopy.callerIdNumber;
        joinTime = participantToCopy.joinTime;
        muted = participantToCopy.muted;
        groupId = participantToCopy.groupId;
    }

    // ============================================================================================
    // Accessors
    // ============================================================================================

    @NonNull
    public String getCallerIdName(){
        return callerIdName;
    }

    @NonNull
    public String getCallerIdNumber(){
        return callerIdNumber;
    }

    @NonNull
    public String getGroupId() {
        return groupId;
    }

    @NonNull
    public String getIdentifier() {
        return identifier;
    }

    @NonNull
    public JoinOption getJoinOption() {
        return joinOption;
    }

    @NonNull
    public JoinRole getJoinRole() {
        return joinRole;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public boolean isMuted() {
        return muted;
    }

    @NonNull
    public String getNumber() {
        return number;
    }

    public void setGroupId(@NonNull String groupId){
        this.groupId = groupId;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setNumber(@NonNull String number){
        this.number = number;
    }

    public void setUniqueId(@NonNull String uniqueId){
        this.uniqueId = uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConferenceParticipant)) {
            return false;
        }
        ConferenceParticipant participant = (ConferenceParticipant) o;
        // All ten fields take part, including joinTime and muted, so the same person in a
        // different mute state is not equal; keep this in step with hashCode.
        if (!Objects.equals(uniqueId, participant.uniqueId)) {
            return false;
        }
        if (!Objects.equals(identifier, participant.identifier)) {
            return false;
        }
        if (!Objects.equals(number, participant.number)) {
            return false;
        }
        if (!Objects.equals(callerIdName, participant.callerIdName)) {
            return false;
        }
        if (!Objects.equals(callerIdNumber, participant.callerIdNumber)) {
            return false;
        }
        if (joinTime != participant.joinTime) {
            return false;
        }
        if (muted != participant.muted) {
            return false;
        }
        if (joinRole != participant.joinRole) {
            return false;
        }
        if (joinOption != participant.joinOption) {
            return false;
        }
        if (!Objects.equals(groupId, participant.groupId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and reads the string fields directly, so a null string
        // field makes this throw NullPointerException.
        return ((((((((uniqueId.hashCode() * 31 + identifier.hashCode()) * 31 + number.hashCode())
                * 31 + callerIdName.hashCode()) * 31 + callerIdNumber.hashCode()) * 31
                + Long.hashCode(joinTime)) * 31 + Boolean.hashCode(muted)) * 31
                + joinRole.hashCode()) * 31 + joinOption.hashCode()) * 31 + groupId.hashCode();
    }

    @Override
    public String toString() {
        return "ConferenceParticipant(uniqueId=" + uniqueId + ", identifier=" + identifier
                + ", number=" + number + ", callerIdName=" + callerIdName
                + ", callerIdNumber=" + callerIdNumber + ", joinTime=" + joinTime
                + ", muted=" + muted + ", joinRole=" + joinRole + ", joinOption=" + joinOption
                + ", groupId=" + groupId + ")";
    }
}
