/*
 * Room generates the code for these SQL methods; each one runs synchronously, so callers run it on
 * AppDatabase's executor.
 */
package com.zalvalor.freestate.localdb;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatMessageDao {

    /**
     * The offline messages of one room channel, oldest first.
     */
    @Query("SELECT * FROM chat_message WHERE room = :room ORDER BY id")
    List<ChatMessage> getAllChatData(String room);

    @Insert
    void insert(ChatMessage chatMessage);

    /**
     * An id with no row deletes nothing.
     */
    @Query("DELETE FROM chat_message WHERE id = :id")
    void deleteChat(long id);

}
