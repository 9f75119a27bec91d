package co.pritavio.androidcore.model;

import co.pritavio.androidcore.model.component.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A navigation entry. page is the first of pages the user may see, chosen when the application
 * is sanitized.
 */
public class Menu implements Serializable {
    public String id;
    public String name;
    public String page;
    public List<String> pages = new ArrayList<>();
    public List<Menu> children = new ArrayList<>();
    public String color;
    public String glyph;
    public Image glyph_image;

    @Override
    public String toString() {
        return "id: " + id + ", name: " + name + ", page: " + page;
    }
}
