/*
 * Mapped superclass giving subclasses a database-generated Long primary key.
 */
package com.bravaza.core.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 实体基类，持有自增主键
 */
@MappedSuperclass
public abstract class BaseEntity {
    /**
     * IDENTITY leaves id null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
