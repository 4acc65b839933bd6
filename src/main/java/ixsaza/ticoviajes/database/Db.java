package ixsaza.ticoviajes.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local copy of the user's current trip. folio is unique: a second insert of the same trip throws
 * an SQLException, which FragmentInicio.checkStatus catches to update the row instead.
 */
public class Db extends SQLiteOpenHelper {

    /**
     * folio is the only constraint; every column but id_status_viaje is TEXT, coordinates and
     * amounts included.
     */
    String sqlCreate = "CREATE TABLE viajes (folio TEXT UNIQUE, rating TEXT, id_status_viaje INTEGER, foto_conductor TEXT, foto_vehiculo TEXT, nombre_conductor TEXT, datos_vehiculo TEXT, latitud_conductor TEXT, longitud_conductor TEXT, telefono TEXT, origen TEXT, destino TEXT, distancia TEXT, total TEXT)";

    public Db(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change of version drops the stored trip together with the table; the recreated table
        // starts empty.
        db.execSQL("DROP TABLE IF EXISTS viajes");
        db.execSQL(sqlCreate);
    }
}
