/*
 * Builds the ordered list of actions offered in a popup for a remote file or folder and loads it
 * into an ArrayAdapter. geActionDialogAdapter classifies the item by its server path (trash
 * segment, protected segment) and by its type, then picks a list of FileAction values. Each action
 * is wrapped with the item's type, so the row label can switch to a type-specific open text.
 * hasActions tells callers whether an item qualifies for the dialog at all.
 */
package com.elnebex.android.client.utility;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

public class ActionDialogBuilder {

	/*
	 * Action menu items displayed in popup dialog when the user 
	 * clicks on a folder or file.
	 * Use an enum to provide other custom strings than the default 
	 * ItemType strings returned by toString(). 
	 */
	public enum FileAction {
		/**
		 * Each label is looked up once, when the enum class is first initialized, and then kept in
		 * translatedText.
		 */
		OPEN(StringUtil.getString(R.string.open_with_file_menu)), 
		DOWNLOAD(StringUtil.getString(R.string.store_file_menu)),
		SOFT_DELETE(StringUtil.getString(R.string.delete_soft_file_menu)),
		HARD_DELETE(StringUtil.getString(R.string.delete_hard_file_menu)),
		RESTORE_FROM_TRASH(StringUtil.getString(R.string.restore_file_menu)),
		EMAIL(StringUtil.getString(R.string.email_file_menu)),
		CANCEL(StringUtil.getString(R.string.cancel_button));
		
		public String translatedText;
		
		FileAction(String translatedText) {
			this.translatedText = translatedText;
		}
		
		@Override public String toString() {
			return translatedText;
		}
		
	}
	
	/**
	 * Fourth path segments whose items get no delete action; the segment is lower-cased before it
	 * is matched against these entries.
	 */
	public static HashSet<String> nonDeletePaths = new HashSet<String>();

	static {
		nonDeletePaths.add("latest");
		nonDeletePaths.add("links");
	}

	static public boolean hasActions(UploadListItem item) {
		// This is also the precondition for geActionDialogAdapter, which splits serverPath and
		// would fail on null; a null item returns false here.
		return (item instanceof AbstractFileItemInfo || item instanceof FolderInfo) && item.serverPath != null;
	}

	static public boolean isInTrash(String path) {
		// Splitting on slashes keeps a leading empty element, so "/a/b/trash/x" gives ["", "a",
		// "b", "trash", "x"] and index 3 is "trash"; paths with fewer than four elements are never
		// in trash.
		String[] pathLevels = path.split("/");
		return pathLevels.length > 3 && pathLevels[3].equalsIgnoreCase("trash");
	}

	static private boolean isDeleteAllowed(String path) {
		String[] pathLevels = path.split("/");
		// Paths with fewer than four elements are never deletable.
		return pathLevels.length > 3 && !nonDeletePaths.contains(pathLevels[3].toLowerCase());
	}

	public static final EnumSet<UploadListItem.ItemType> openableFileTypes = EnumSet.of(UploadListItem.ItemType.MUSIC, UploadListItem.ItemType.PICTURE, UploadListItem.ItemType.PDF, UploadListItem.ItemType.VIDEO, UploadListItem.ItemType.UNKNOWN);
	
	
	/**
	 * Wrapper for FileAction
	 * For displaying file type specific actions when the file can be opened
	 */
	public static class FileActionWrapper {
		public FileAction action;
		public UploadListItem.ItemType itemType;
		
		public FileActionWrapper(FileAction action, UploadListItem.ItemType itemType){
			this.action = action;
			this.itemType = itemType;
		}
		 
		@Override public String toString() {
			// The adapter shows this string as the row text: OPEN on an openable type shows the
			// type's own menu string, and every other case shows the action's label.
			if( action.equals(FileAction.OPEN) && openableFileTypes.contains(itemType) ){
				return itemType.actionMenuString;
			}
			else{
				return action.translatedText;
			}
		}
	}
	
	private static List<FileActionWrapper> wrapActions(List<FileAction> actions, UploadListItem item){
		List<FileActionWrapper> result = new ArrayList<ActionDialogBuilder.FileActionWrapper>();
		for (FileAction action : actions) {
			result.add(new FileActionWrapper(action, item.type));
		}
		return result;
	}
		
	static public ArrayAdapter<FileActionWrapper> geActionDialogAdapter(Context context, int item_menu, UploadListItem item ) {
		ArrayAdapter<FileActionWrapper> result = new ArrayAdapter<FileActionWrapper>(context, item_menu);
		
		boolean folder = item instanceof FolderInfo;
		boolean delete = isDeleteAllowed(item.serverPath);
		boolean trash = isInTrash(item.serverPath);
		boolean canBeOpened = openableFileTypes.contains(item.type);
				
		// Folders that may be deleted get only delete choices, while files and folders under a
		// protected segment get the full list below.
		if (folder && delete) {
			if (trash) {
				FileAction actions[] = {
						FileAction.RESTORE_FROM_TRASH, 
						FileAction.HARD_DELETE,
						FileAction.CANCEL};
				addAll(result, wrapActions(Arrays.asList(actions), item) );
			} else {
				FileAction actions[] = {
						FileAction.SOFT_DELETE,
						FileAction.CANCEL };
				addAll(result, wrapActions(Arrays.asList(actions), item));
			}
		} else {
			// Example: a PDF outside trash under a deletable segment gets OPEN, DOWNLOAD,
			// SOFT_DELETE, EMAIL, CANCEL, and the same file in trash gets OPEN, DOWNLOAD,
			// RESTORE_FROM_TRASH, HARD_DELETE, CANCEL.
			List<FileAction> actions = new ArrayList<FileAction>();
			if(canBeOpened){
				actions.add(FileAction.OPEN);
			}
			actions.add(FileAction.DOWNLOAD);
			if(trash){
				actions.add(FileAction.RESTORE_FROM_TRASH);
			}
			if (delete) {
				actions.add(trash ? FileAction.HARD_DELETE : FileAction.SOFT_DELETE);
			}
			if(!trash){
				actions.add(FileAction.EMAIL);
			}
			actions.add(FileAction.CANCEL);
			
			addAll(result, wrapActions(actions, item));
		}
		
		return result;
	}
	
	private static void addAll(ArrayAdapter<FileActionWrapper> result, List<FileActionWrapper> actions){
		for (FileActionWrapper fileAction : actions) {
			result.add(fileAction);
		}
	}
}
