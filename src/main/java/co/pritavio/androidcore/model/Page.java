/*
 * Serializable page model holding its components, groups, theme and display flags. Equality and
 * hashing depend on id alone, so pages can be matched in sets and lists by id.
 */
package co.pritavio.androidcore.model;

import co.pritavio.androidcore.model.component.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Page implements Serializable {

    public List<Component> components = new ArrayList<>();
    public List<String> groups = new ArrayList<>();

    public String id;
    public String name;
    public Theme theme;
    public String created_at;
    public String updated_at;
    public boolean show_navigation_bar;
    public boolean show_favorite_button;

    @Override
    public String toString() {
        return "\nid: " + this.id + ", name: " + this.name + ", created at: " + this.created_at + ", updated at: " + this.updated_at;
    }

    /**
     * Two pages with the same id are equal whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Page) {
            Page other = (Page) obj;
            return other.id.equals(this.id);
        } else {
            return false;
        }
    }

    /**
     * Uses only id so that it stays consistent with equals; a null id gives 53 * 3 = 159.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
