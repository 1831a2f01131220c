/*
 * Spring component that persists any entity through the injected JPA EntityManager.
 */
package com.bravaza.core.ht;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Component;

/**
 * 通用持久化工具，在调用方的事务中通过JPA保存实体
 */
@Component
public class HT {
    @PersistenceContext
    private EntityManager entityManager;

    public void save(Object entity) {
        // Needs an active transaction in the caller; the insert may run only at flush or commit.
        entityManager.persist(entity);
    }
}
