// Stand-in for the host platform's MetaCategory: the kind of metadata read (a form's, or its entity's).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
