package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import cn.m4399.operate.provider.UserModel;

/** Keeps the logged-in player in a file of the app, so the session outlives the process. */
public abstract class UserStore {

    private static File file() {
        return new File(AppContext.getContext().getFilesDir(), "m4399_operate_user");
    }

    public static void save(UserModel user) {
        // Overwrites any earlier file. A failed write is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(user);
        } catch (Exception e) {
            Logger2.warn("Save user failed: %s", e.getMessage());
        }
    }

    /** The stored player, or an empty one when none is stored or the file can't be read. */
    public static UserModel load() {
        File file = file();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // Any failure to read or cast falls back to an empty player. This includes a
                // serialized class that changed since the save.
                return (UserModel) in.readObject();
            } catch (Exception e) {
                Logger2.warn("Load user failed: %s", e.getMessage());
            }
        }
        return new UserModel();
    }
}
