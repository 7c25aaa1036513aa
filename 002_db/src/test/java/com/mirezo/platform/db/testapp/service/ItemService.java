/*
 * Test service that inserts items one at a time and can throw a checked exception afterwards, so
 * tests can see whether the transaction set up for this package rolls the inserts back.
 */
package com.mirezo.platform.db.testapp.service;

import com.mirezo.platform.db.testapp.DbTestApplication.Item;
import com.mirezo.platform.db.testapp.dao.ItemMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ItemService {

    private final ItemMapper itemMapper;

    /**
     * Inserts each item, then throws a checked exception when asked to.
     */
    public void saveItems(List<Item> items, boolean fail) throws Exception {
        for (Item item : items) {
            itemMapper.insert(item);
        }
        // Thrown after every insert so that a rollback has rows to undo.
        if (fail) {
            throw new Exception("fail after insert");
        }
    }
}
