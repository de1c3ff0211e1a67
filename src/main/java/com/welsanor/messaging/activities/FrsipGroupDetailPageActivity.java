/*
 * Shows one group chat's details: its name, editable with an emoji keyboard, its icon, the member
 * list and the leave, delete and destroy actions. onCreate reads roomId and serverName from the
 * intent and finds the room in the MessagingManager cache. Each onResume reloads the room through
 * loadGroup, which falls back to MessagingDatabase. The members list is copied from the room and
 * moveCurrentUserToTop sets isAdmin and isCurrentUserInGroup, which decide the member menu and
 * which controls show. Admin actions on members go out as GroupRequest objects on
 * MessagingManager's request queue. onPause saves an edited name and unregisters the leave-room
 * receiver that onResume registered.
 */
package com.welsanor.messaging.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welsanor.messaging.application.MessagingApplication;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;

import com.welsanor.messaging.R;
import unnamed.AttachmentHandler;
import unnamed.CollectionHelper;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import unnamed.MessagingManager;
import unnamed.ServerHelper;
import unnamed.DisplayNameHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.MessagingDatabase;
import com.rockerhieu.emojicon.emoji.Emojicon;
import unnamed.SaveGroupNameClickListener;
import unnamed.EditGroupNameClickListener;
import unnamed.GroupNameClickListener;
import unnamed.ParticipantAdapter;
import unnamed.BackClickListener;
import unnamed.MemberMenuClickListener;
import unnamed.RemoveMemberSuccessListener;
import unnamed.RemoveMemberErrorListener;
import unnamed.MakeAdminSuccessListener;
import unnamed.MakeAdminErrorListener;
import unnamed.ChatRoom;
import unnamed.BottomButtonClickListener;
import unnamed.LeaveRoomReceiver;
import unnamed.GroupIconClickListener;
import unnamed.JoinedRoomStore;
import unnamed.GroupIconPickerListener;
import unnamed.Participant;
import unnamed.ItemDialogClickListener;
import unnamed.LeaveGroupClickListener;
import unnamed.DestroyGroupClickListener;
import unnamed.DeleteGroupClickListener;
import unnamed.EmoticonShowClickListener;
import unnamed.Logger2;
import unnamed.AvatarLoader;
import unnamed.GroupDetailFragment;
import unnamed.PickedImageHandler;
import unnamed.GroupRequest;
import unnamed.UriPathHelper;
import unnamed.ImagePickerListener;
import androidx.fragment.app.FragmentTransaction;

/**
 * This activity is to show detail about the group.
 */
public abstract class FrsipGroupDetailPageActivity extends FragmentActivity
        implements AdapterView.OnItemClickListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener {

    public Drawable defaultIcon;
    public XMPPConnection xmppConnection;
    /**
     * Created at the end of onCreate with a fixed "Failed to leave room" text but not shown; the
     * static getFailureToast hands it out.
     */
    public Toast failureToast;
    /**
     * Together with serverName this is the key for every room lookup in the cache and the
     * database.
     */
    public String roomId;
    /**
     * Overwritten in onCreate by the "serverName" extra, which is null when the intent lacks it.
     */
    public String serverName = "";
    /**
     * A fragment found or added by tag with no container view, so it carries no layout of its own.
     */
    public GroupDetailFragment detailFragment;
    /**
     * Set through the static setAttachmentHandler; onActivityResult hands results for request
     * codes 291 and 294 to it only while it is non-null.
     */
    public AttachmentHandler attachmentHandler;

    /**
     * Replaced on each loadGroup, removeMember and makeAdmin from the cache, so it can change
     * between calls.
     */
    public ChatRoom groupInfo;
    public ParticipantAdapter participantAdapter;
    public ListView participantsList;
    public RelativeLayout headerLayout;

    /**
     * A copy of groupInfo.participants, so reordering it leaves the room's own list alone; its
     * index matches the ListView row, which onItemClick relies on.
     */
    public ArrayList<Participant> members = new ArrayList<>();
    public ImageView groupIcon;
    /**
     * Assigned only in the IM branch of onResume, where it is set to isAdmin.
     */
    public boolean showBottomButton = false;
    public View bottomButton;
    public View groupNameLabelOnPress;
    public View saveGroupNameView;
    public View editGroupNameView;
    public View leaveGroupView;
    public View deleteGroupView;
    public View destroyGroupView;
    /**
     * True only for an IM room whose current user is an admin, the same value as showBottomButton
     * there.
     */
    public boolean isImGroup = false;
    public TextView participantsCountLabel;

    public FrameLayout emojiconContainer;
    public EmojiconEditText groupNameEditText;
    public View emoticonShowView;

    /**
     * Set by moveCurrentUserToTop, and true only when it finds the current user.
     */
    public boolean isCurrentUserInGroup;
    /**
     * Taken from the current user's own participant entry; false whenever that entry isn't found.
     */
    public boolean isAdmin;

    public String currentUserId;

    /**
     * Empty means the name was not edited, and saveGroupName then writes nothing.
     */
    public String newGroupName = "";


    /**
     * These listeners are made at construction, before onCreate, and each keeps this activity; the
     * views are bound to them later in onCreate.
     */
    public View.OnClickListener bottomButtonListener = new BottomButtonClickListener(this);

    public
    BroadcastReceiver leaveRoomReceiver = new LeaveRoomReceiver(this);

    public View.OnClickListener groupNameLabelListener = new GroupIconClickListener(this);

    /**
     * Picker listener
     */
    public ImagePickerListener pickerListener = new GroupIconPickerListener(this);

    /**
     * Request code for the image picker; onActivityResult matches picked images against it. It is
     * static and not final, so a change reaches every instance.
     */
    public static int pickImageRequestCode = 23423;

    public DialogInterface.OnClickListener itemDialogListener = new ItemDialogClickListener(this);
    public View.OnClickListener leaveGroupListener = new LeaveGroupClickListener(this);
    public View.OnClickListener destroyGroupListener = new DestroyGroupClickListener(this);
    public View.OnClickListener deleteGroupListener = new DeleteGroupClickListener(this);

    public static Toast getFailureToast(FrsipGroupDetailPageActivity activity) {
        return activity.failureToast;
    }

    public static GroupDetailFragment getDetailFragment(FrsipGroupDetailPageActivity activity) {
        return activity.detailFragment;
    }

    public static AttachmentHandler getAttachmentHandler(FrsipGroupDetailPageActivity activity) {
        return activity.attachmentHandler;
    }

    public static AttachmentHandler setAttachmentHandler(FrsipGroupDetailPageActivity activity,
                                                         AttachmentHandler handler) {
        activity.attachmentHandler = handler;
        return handler;
    }

    public static void makeAdminFor(FrsipGroupDetailPageActivity activity, Participant member) {
        activity.makeAdmin(member);
    }

    public static String setNewGroupName(FrsipGroupDetailPageActivity activity, String s) {
        activity.newGroupName = s;
        return s;
    }

    public static void removeMemberFor(FrsipGroupDetailPageActivity activity, Participant member) {
        activity.removeMember(member);
    }

    /**
     * Looks up the tag first so that a recreated activity reuses a fragment the manager already
     * holds instead of adding a second one. onCreate calls this before setContentView.
     */
    public final void setupDetailFragment() {
        detailFragment = (GroupDetailFragment) getSupportFragmentManager().findFragmentByTag(
                GroupDetailFragment.getFragmentTag());
        if (detailFragment == null) {
            detailFragment = GroupDetailFragment.newInstance();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(detailFragment, GroupDetailFragment.getFragmentTag());
            fragmentTransaction.commit();
        }
    }

    /**
     * Both flags are reset first, so a reload where the user is gone can't keep old values. The
     * first participant that is the current user is moved to index 0; for example [A, B, Me]
     * becomes [Me, A, B] and isAdmin comes from Me. With no groupInfo or an empty list, both flags
     * stay false.
     */
    public void moveCurrentUserToTop() {
        isAdmin = false;
        isCurrentUserInGroup = false;
        if (groupInfo != null && CollectionHelper.isNotEmpty(members)) {
            for (int i = 0; i < members.size(); i++) {
                Participant person = members.get(i);
                if (person.isCurrentUser(this)) {
                    members.remove(i);
                    members.add(0, person);
                    isCurrentUserInGroup = true;
                    isAdmin = person.isAdmin();
                    break;
                }
            }
        }
    }

    /**
     * Read from a boolean resource, so the answer follows the resource set chosen for the device's
     * configuration.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public abstract Class<? extends FrsipCreateConversationActivity> getCreateConversationClass();

    public abstract Class<? extends FrsipOneToOneDetailPageActivity> getOneToOneDetailClass();

    /**
     * Tries the in-memory room first and the database second; if neither has it, the activity
     * finishes and groupInfo stays null, which onResume checks right after.
     */
    public void loadGroup() {
        groupInfo = MessagingManager.getInstance().getRoom(this,
                roomId, serverName);
        if (groupInfo == null) {
            groupInfo = MessagingDatabase
                    .getInstance(FrsipGroupDetailPageActivity.this)
                    .getRoom(roomId, serverName);
            if (groupInfo == null) {
                finish();
                return;
            }

            //remove any current person in list, because we have separate layout component
            for (int i = 0; i < groupInfo.participants.size(); i++) {
                Participant currentPerson = groupInfo.participants.get(i);
                if (currentPerson == null) continue;
                if (currentPerson.isCurrentUser(this)) {
                    groupInfo.participants.remove(i);
                    break;
                }
            }
        }

        members = new ArrayList<>(groupInfo.participants);
        // Public rooms get no count in the label; for the others the count is the size of the
        // copied list, current user included if present.
        if (groupInfo.type != MessagingDatabase.RoomType.Public.getValue()) {
            participantsCountLabel.setText(
                    getString(R.string.group_participants)
                            + " (" + members.size() + ")");
        }
        moveCurrentUserToTop();

        // A new adapter over the new list replaces the one from onCreate, since members now points
        // to a different ArrayList.
        participantAdapter = new ParticipantAdapter(
                FrsipGroupDetailPageActivity.this, members);
        participantsList.setAdapter(participantAdapter);
    }

    public abstract int getHeaderBackground();

    public void setGroupIcon(Bitmap bm) {
        groupIcon.setImageBitmap(bm);
    }

    /**
     * Writes the edited name to the database unless both the cache and the database already hold
     * it. For example, with newGroupName "Team", cache "Team" and database "Old", the else branch
     * sets groupInfo.name and calls updateRoom. A null cache entry also leads to the write.
     */
    public final void saveGroupName() {
        Logger2.log("No change group name happened");
        if (!this.newGroupName.isEmpty()) {
            Logger2.log("change group name happened");

            ChatRoom lastGroupInfoFromCache =
                    MessagingManager.getInstance().getRoom(this,
                            roomId, serverName);
            ChatRoom lastGroupInfoInDB =
                    MessagingDatabase.getInstance(this)
                            .getRoom(roomId, serverName);

            if (lastGroupInfoFromCache != null
                    && lastGroupInfoFromCache.name.equals(this.newGroupName)
                    && lastGroupInfoInDB.name.equals(this.newGroupName)) {
                Logger2.log("Group name was already successfully " +
                        "updated. No need to do anything");
            } else {
                Logger2.log("Group name wasn't updated successfully" +
                        ".." +
                        "... same with cache? "
                        + (lastGroupInfoFromCache != null
                        && lastGroupInfoFromCache.name.equals(this.newGroupName))
                        + ", same with DB? "
                        + lastGroupInfoInDB.name.equals(this.newGroupName));
                groupInfo.name = this.newGroupName;
                MessagingDatabase.getInstance(FrsipGroupDetailPageActivity.this)
                        .updateRoom(groupInfo);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 0 and result code 1 is ignored entirely; every other pair
        // goes on to the checks below.
        if (requestCode != 0 || resultCode != 1) {
            if (requestCode == pickImageRequestCode
                    && resultCode == RESULT_OK && data != null) {
                String filePath = UriPathHelper.getPath(
                        FrsipGroupDetailPageActivity.this, data.getData());
                // UriPathHelper may give no path for the returned Uri; the pick is then dropped
                // without any message.
                if (filePath != null) {
                    PickedImageHandler.handle(filePath);
                }
            } else if ((requestCode == 294
                    || requestCode == 291)
                    && resultCode == RESULT_OK) {
                if (attachmentHandler != null) {
                    attachmentHandler
                            .handleResult(requestCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A first back press closes an open emoji panel; only a press with the panel hidden leaves
        // the screen.
        if (emojiconContainer.getVisibility() == View.VISIBLE) {
            emojiconContainer.setVisibility(View.GONE);
        } else super.onBackPressed();
    }

    /**
     * The failure toast is created here but shown elsewhere, which is why the ShowToast warning is
     * suppressed.
     */
    @SuppressLint("ShowToast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupDetailFragment();

        setContentView(R.layout.activity_group_detail_page);

        leaveGroupView = findViewById(R.id.leaveGroup);
        leaveGroupView.setOnClickListener(leaveGroupListener);
        deleteGroupView = findViewById(R.id.deleteGroup);
        deleteGroupView.setOnClickListener(deleteGroupListener);
        destroyGroupView = findViewById(R.id.destroyGroup);
        destroyGroupView.setOnClickListener(destroyGroupListener);

        xmppConnection = MessagingManager.getConnection(FrsipGroupDetailPageActivity.this);

        currentUserId = MessagingManager.getInstance().getCurrentUserId(this);

        //find image view that display group icon and set on click listener
        groupIcon = (ImageView) findViewById(R.id.group_name_label);
        groupNameLabelOnPress = findViewById(R.id.group_name_label_on_press);
        groupNameLabelOnPress.setOnClickListener(groupNameLabelListener);


        Intent intent = getIntent();
        roomId = intent.getStringExtra("roomDetailsFor");
        serverName = intent.getStringExtra("serverName");
        // Only the cache is checked here, unlike loadGroup; a room that is not in memory ends the
        // screen at the null check below.
        groupInfo = MessagingManager.getInstance().getRoom(this,
                roomId, serverName);

        emojiconContainer = (FrameLayout) findViewById(R.id.flEmojicon);
        emoticonShowView = findViewById(R.id.emoticonShow);
        emoticonShowView.setOnClickListener(new EmoticonShowClickListener(this));
        headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        // A header background of 0 from the subclass falls back to action_bar_holo_dark_theme.
        int resourceToBackground = getHeaderBackground() == 0 ?
                R.color.action_bar_holo_dark_theme : getHeaderBackground();
        headerLayout.setBackgroundResource(resourceToBackground);

        participantsCountLabel =
                (TextView) findViewById(R.id.tvParticipants);


        saveGroupNameView = findViewById(R.id.edit_save_group_name);
        saveGroupNameView.setOnClickListener(new SaveGroupNameClickListener(this));

        editGroupNameView = findViewById(R.id.edit_group_name);
        editGroupNameView.setOnClickListener(new EditGroupNameClickListener(this));

        if (groupInfo == null) {
            //group exit already => can't find the group
            //not supposed to come to this state
            finish();
            return;
        } else {
            members = new ArrayList<>(groupInfo.participants);
        }
        // Must run before the visibility check below, since isAdmin decides whether a public room
        // shows its member list.
        moveCurrentUserToTop();

        defaultIcon = getResources().getDrawable(R.drawable.messaging_icon_05);

        View onBackPress = findViewById(R.id.ibBack);

        groupNameEditText = (EmojiconEditText) findViewById(R.id.groupName);
        groupNameEditText.setOnClickListener(new GroupNameClickListener(this));

        groupNameEditText.setText(groupInfo.name);
        participantsList = (ListView) findViewById(R.id.groupOccupants);

        // Non-admins don't see a public room's member list; in every other case the list gets an
        // adapter, and non-public rooms get a count in the label.
        if (groupInfo != null && groupInfo.type == MessagingDatabase.RoomType.Public.getValue() && !isAdmin) {
            participantsList.setVisibility(View.GONE);
        } else if (groupInfo != null) {
            if (groupInfo.type != MessagingDatabase.RoomType.Public.getValue()) {
                participantsCountLabel.setText(
                        getString(R.string.group_participants) + " (" + members.size() + ")");
            }

            participantAdapter = new ParticipantAdapter(FrsipGroupDetailPageActivity.this, members);
            participantsList.setAdapter(participantAdapter);
        }
        onBackPress.setOnClickListener(new BackClickListener(this));

        bottomButton = findViewById(R.id.buttonTwo);
        bottomButton.setOnClickListener(bottomButtonListener);

        failureToast = Toast.makeText(this,
                "Failed to leave room",
                Toast.LENGTH_SHORT);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(
                groupNameEditText, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(groupNameEditText);
    }

    /**
     * user clicked member at the list
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the user's own entry whenever isCurrentUserInGroup is true, so tapping it opens
        // no menu.
        if (isCurrentUserInGroup && position == 0) return;

        // A room no longer in the cache gets no member menu.
        if (MessagingManager.getInstance()
                .getRoom(this,
                        roomId, serverName) == null) return;

        Participant member = members.get(position);
        final String personId = member.getUsername();

        String name = ((MessagingApplication) getApplication())
                .formatDisplayName(personId);
        // Members from another server are labelled through DisplayNameHelper with their server's
        // name; others use the application's formatDisplayName of the username.
        String to = member.isFromOtherServer(this) ?
                DisplayNameHelper.Companion.getDisplayName(this,
                        member.getUsername(),
                        ServerHelper.Companion.getServerName(this, member.getServerId())) : name;
        showMemberMenu(member, to);
    }

    public final void showMemberMenu(final Participant member,
                                String label) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(FrsipGroupDetailPageActivity.this);

        // An admin tapping another admin gets participant_info_no_admin, an admin tapping anyone
        // else gets participant_info_admin, and a non-admin gets participant_info.
        int resource = isAdmin && member.isAdmin() ?
                R.array.participant_info_no_admin :
                (isAdmin ? R.array.participant_info_admin : R.array.participant_info);
        builder.setTitle(label)
                .setItems(resource, new MemberMenuClickListener(FrsipGroupDetailPageActivity.this, member));

        builder.show();
    }

    /**
     * Refreshes groupInfo from the cache, then queues a GroupMemberRemove request with the room's
     * unique_id and the member's qualified username. The request queue runs it, and the result
     * reaches RemoveMemberSuccessListener or RemoveMemberErrorListener.
     */
    public final void removeMember(Participant member) {

        groupInfo = MessagingManager.getInstance().getRoom(this,
                roomId, serverName);


        HashMap<String, String> params = new HashMap<>();
        params.put("unique_id",
                groupInfo.uniqueId);
        params.put("username",
                member.getQualifiedUsername(this));

        GroupRequest.Type type = GroupRequest.Type.GroupMemberRemove;
        GroupRequest request = new GroupRequest(MessagingManager.getInstance().getRequestQueue(),
                type,
                null,
                params,
                new RemoveMemberSuccessListener(FrsipGroupDetailPageActivity.this, type, member),
                new RemoveMemberErrorListener(FrsipGroupDetailPageActivity.this,
                        this, type));
        MessagingManager.getInstance().getRequestQueue().add(request);
    }


    /**
     * Works like removeMember with a GroupMemberToAdmin request, but sends the plain username
     * instead of the qualified one.
     */
    public final void makeAdmin(Participant member) {
        groupInfo = MessagingManager.getInstance().getRoom(this,
                roomId, serverName);
        HashMap<String, String> params = new HashMap<>();
        params.put("unique_id",
                groupInfo.uniqueId);
        params.put("username", member.getUsername());

        GroupRequest.Type type = GroupRequest.Type.GroupMemberToAdmin;
        GroupRequest request = new GroupRequest(MessagingManager.getInstance().getRequestQueue(),
                type,
                null,
                params,
                new MakeAdminSuccessListener(FrsipGroupDetailPageActivity.this, type, member),
                new MakeAdminErrorListener(FrsipGroupDetailPageActivity.this,
                        this, type));
        MessagingManager.getInstance().getRequestQueue().add(request);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The name is saved each time the screen is paused, so an edit is kept without pressing
        // save.
        saveGroupName();
        // Pairs with the registration at the end of onResume, so the receiver gets leave-room
        // broadcasts only while the screen is in front.
        LocalBroadcastManager.getInstance(FrsipGroupDetailPageActivity.this)
                .unregisterReceiver(leaveRoomReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the room and member list on each resume; if loadGroup finished the activity,
        // nothing below runs.
        loadGroup();
        if (groupInfo == null) return;

        if (participantAdapter != null) {
            participantAdapter.notifyDataSetChanged();
        }

        if (groupInfo != null)
            groupNameEditText.setText(groupInfo.name);

        boolean showSaveGroupName = false;
        boolean showLeaveGroup = false;

        // A public room allows name editing only when the user has joined it, matched by uniqueId
        // among the joined rooms. A private room allows it only for admins. An IM room always
        // allows it, shows the bottom button only to admins and shows leave to anyone who isn't
        // the owner.
        if (groupInfo.type == MessagingDatabase.RoomType.Public.getValue()) {
            //here, we need to check if current user is part of the group or not.
            int currentNumberOfAdvancedRooms = JoinedRoomStore.getJoinedRooms(
                    this).size();
            //check if current user is in the current group
            if (currentNumberOfAdvancedRooms > 0) {
                for (ChatRoom externalRoom : JoinedRoomStore.getJoinedRooms(
                        this)) {
                    if (externalRoom.uniqueId.equals(
                            groupInfo.uniqueId)) {
                        showSaveGroupName = true;
                        break;
                    }
                }
            }
        } else if (groupInfo.type == MessagingDatabase.RoomType.Private.getValue()) {
            showSaveGroupName = isAdmin;
        } else if (groupInfo.type == MessagingDatabase.RoomType.IM.getValue()) {
            showSaveGroupName = true;
            showBottomButton = isAdmin;
            isImGroup = showBottomButton;
            showLeaveGroup = !MessagingManager.getInstance().isRoomOwner(
                    this,
                    groupInfo);
        }

        if (showSaveGroupName) {
            //show save group
            editGroupNameView.setVisibility(
                    View.VISIBLE);
            groupNameLabelOnPress.setEnabled(true);
        } else {
            //hide save group
            editGroupNameView.setVisibility(
                    View.GONE);
            groupNameLabelOnPress.setEnabled(false);
        }

        if (showBottomButton) {
            bottomButton.setVisibility(View.VISIBLE);
        } else {
            bottomButton.setVisibility(View.GONE);
        }

        if (showLeaveGroup) {
            leaveGroupView.setVisibility(View.VISIBLE);
        } else {
            leaveGroupView.setVisibility(View.GONE);
        }

        // The destroy control is hidden for every room type.
        destroyGroupView.setVisibility(View.GONE);

        // Overrides the choices above: with the room gone from the cache or the user not in it,
        // adding users, renaming and leaving are all hidden. The label's click listener is removed
        // here and nothing in this code sets it again.
        if (MessagingManager.getInstance()
                .getRoom(this,
                        roomId, serverName) == null || !isCurrentUserInGroup) {
            //disable adding user, group name editing & leaving room
            bottomButton.setVisibility(View.GONE);
            editGroupNameView.setVisibility(View.GONE);
            groupNameLabelOnPress.setOnClickListener(null);
            leaveGroupView.setVisibility(View.GONE);
        }

        String roomJidToImageUrl = this.groupInfo.getImageUrl(FrsipGroupDetailPageActivity.this);
        // Loads the room's image into the icon view, with messaging_icon_04 as the fallback
        // drawable.
        AvatarLoader.load(FrsipGroupDetailPageActivity.this,
                groupIcon, roomJidToImageUrl, R.drawable.messaging_icon_04, true);
        LocalBroadcastManager.getInstance(FrsipGroupDetailPageActivity.this)
                .registerReceiver(leaveRoomReceiver,
                        new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"));
    }
}
