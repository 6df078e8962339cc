# Writes the placeholder resources into src/main/resources/res: flat-colour PNGs at the sizes the
# game draws them, a silent MIDI (format 0, one track holding only its end), the .spg containers with
# their entries at the byte offsets GameScreen holds (read from GameScreen.java), and the UI texts.
#
# .spg container: "SPNG", then entries at absolute offsets, each a little-endian int32 length and that
# many bytes; the gaps are zeros. An image entry is the PNG less its signature, IHDR and PLTE, followed
# by the 33 bytes of signature and IHDR; its palette entry is the PLTE chunk. A plain entry is a whole
# PNG. An int table entry is big-endian int32s.
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "src", "main", "resources", "res")
JAVA = open(os.path.join(HERE, "src", "main", "java", "GaltaTix", "GameScreen.java")).read()


def table(name):
    """The ints of the table GameScreen.java assigns to name (every row of a 2-D table)."""
    body = re.search(r"\b%s\s*=\s*(?:new int\[\]\s*)?\{(.*?)\};" % name, JAVA, re.S).group(1)
    return [int(v) for v in re.findall(r"-?\d+", body)]


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)


HEAD = b"\x89PNG\r\n\x1a\n"


def ihdr(w, h):
    # 8-bit palette image, every pixel index 0, so it works with any palette it is paired with
    return HEAD + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))


def rest(w, h):
    return chunk(b"IDAT", zlib.compress(b"\0" * ((w + 1) * h), 9)) + chunk(b"IEND", b"")


def palette(rgb):
    return chunk(b"PLTE", bytes(rgb))


def png(w, h, rgb):
    return ihdr(w, h) + palette(rgb) + rest(w, h)


def image(w, h):
    return rest(w, h) + ihdr(w, h)


COLOURS = [(200, 40, 40), (40, 120, 220), (240, 200, 30), (40, 170, 70), (160, 60, 200), (240, 130, 20),
           (90, 90, 90), (30, 180, 180), (230, 230, 230), (120, 70, 30)]


def colour(i):
    return COLOURS[i % len(COLOURS)]


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def spg(name, size, entries):
    """entries: offset -> payload; size: the file length (at least what the game reads)."""
    data = bytearray(size)
    data[0:4] = b"SPNG"
    end = 4
    for off in sorted(entries):
        payload = entries[off]
        assert off >= end, (name, off)
        end = off + 4 + len(payload)
        assert end <= size, (name, off)
        data[off:end] = struct.pack("<I", len(payload)) + payload
    write(name + ".spg", bytes(data))


def images(offsets, w, h):
    return dict((off, image(w, h)) for off in offsets)


os.makedirs(OUT, exist_ok=True)

# Plain pictures: splashes, menu frame (top, middle, bottom; X_ for the second mode), panels, HUD.
for i, name in enumerate(("thq", "rgl", "spl")):
    write(name + ".png", png(176, 208, colour(i + 6)))
write("logo.png", png(96, 40, (200, 40, 40)))
write("H.png", png(176, 28, (20, 30, 90)))
write("M.png", png(176, 152, (40, 50, 70)))
write("F.png", png(176, 28, (20, 30, 90)))
write("X_H.png", png(176, 28, (90, 20, 20)))
write("X_M.png", png(176, 152, (70, 45, 40)))
write("X_F.png", png(176, 28, (90, 20, 20)))
write("menuback.png", png(180, 16, (30, 80, 150)))
write("riders.png", png(256, 32, (200, 160, 120)))
write("FB.png", png(32, 16, (230, 230, 230)))
write("flags.png", png(288, 22, (40, 170, 70)))
write("LapPos.png", png(56, 80, (20, 20, 20)))
write("times.png", png(72, 66, (20, 20, 20)))
write("s.png", png(40, 40, (20, 20, 20)))
write("a.png", png(192, 32, (240, 200, 30)))
write("rain.png", png(2, 6, (180, 200, 255)))
write("loop.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")

# Palettes: rival colours, rider body, road and scenery, signs, track pictures.
bp = {}
for i, off in enumerate(table("GEAR_RATIOS")[:4] + [3989, 7768, 8565]):
    bp[off] = palette(colour(i))
for off in set(table("TRACK_OFFSET")[2::5] + table("TRACK_OFFSET")[3::5] + table("TRACK_OFFSET")[4::5]):
    bp[off] = palette(colour(off // 64))
for off in set(table("COLOR_TABLE")):
    bp[off] = palette(colour(off // 112))
spg("M_BP", 8642, bp)
# Rider colours, one palette for each rider (the first is also the default).
spg("M_RP", 4806, dict((off, palette(colour(i + 1))) for i, off in enumerate(sorted(set(table("spriteOffsets"))))))

spg("M_MA", 8330, images(table("ENGINE_CURVE"), 64, 48))       # track pictures
spg("M_SD", 1606, images(table("ROW_Y"), 24, 24))              # rider body, one per lean
spg("M_RD", 5797, images([4, 2844], 32, 32))                   # road textures
spg("M_OB", 5356, images(set(table("TRACK_CURVE")), 32, 32))   # roadside signs
spg("M_ED", 311, images([4, 80, 157, 234], 16, 16))           # roadside textures
spg("M_BK", 100907, images(table("DISTANCE_TABLE"), 40, 48))   # bike and rider frames, 21 per class
spg("M_HF", 8389, dict((off, png(176, 24, (70, 110, 70))) for off in set(table("TRACK_WIDTH"))))
spg("M_HB", 10709, dict((off, png(176, 40, (110, 130, 160))) for off in set(table("TRACK_HEIGHT"))))


def ints(values):
    return b"".join(struct.pack(">i", v) for v in values)


# M_BI: 4 the road engine's global table, then 8 values per track (120 each): the rivals' reference
# lap times (ms), the default time-trial top 8 (ascending) and the best laps kept with them; then per
# track the road engine's three tables. The road engine's tables are empty until the race issue.
bi = {4: b""}
bi[952] = ints([60000 + 1000 * rank for track in range(15) for rank in range(8)])
bi[1436] = ints([62000 + 1500 * rank for track in range(15) for rank in range(8)])
bi[1920] = ints([62000 + 1500 * rank for track in range(15) for rank in range(8)])
for off in table("bitmapSizesA") + table("bitmapSizesB") + table("bitmapSizesC"):
    bi[off] = b""
spg("M_BI", 12752, bi)

# UI texts: 216 entries, index = the game's TEXT index; help and intro lines each end in "|".
# Entries 22-29 are replaced by the rider names at run time; unused entries stay empty.
EN = {
    1: "Yes", 2: "No", 3: "Done", 4: "Back", 5: "Exit", 6: "Select", 7: "Next", 8: "Menu",
    9: "Loading", 10: "Paused", 11: "Resume", 12: "Save the season?", 13: "Save the championship?",
    14: "Restart", 15: "Quit", 16: "Are you sure?", 17: "LAP", 18: "POS", 19: "TIME", 20: "BEST",
    21: "TIME LEFT", 30: "Results", 31: "Qualifying", 32: "Standings", 33: "Standings",
    34: "Final standings", 35: "Main menu", 36: "Grand Prix", 37: "Career", 38: "Options", 39: "Help",
    40: "Quick race", 41: "Championship", 42: "Time trial", 43: "Season", 45: "Laps", 46: "Music",
    47: "Credits",
    48: "Race against seven|riders.||Up: throttle|Down: brake|Left, right: lean|#: wave|Right key: pause|"
        "|Leave the track and|you slow down. Hit|a sign too fast and|you fall.|",
    50: "Quick race: one race|on a track you pick.|Time trial: ride alone|for a best lap.|"
        "Championship: nine|rounds, points and|bike upgrades.|",
    49: "Career: enter six|races on bigger|bikes. Entries cost|money, good results|pay prize money.|",
    52: "Enter six races on|bigger bikes. Each|entry costs money,|each good result|pays.|",
    53: "Start", 54: "Track", 55: "Rider", 56: "Best times", 57: "AI level",
    58: "Continue the championship?", 60: "Rider profile", 62: "Continue the season?", 63: "Start",
    64: "Name", 65: "Team name", 66: "Profile", 67: "Team", 68: "New season", 69: "Easy", 70: "Normal",
    71: "Hard", 72: "Expert", 73: "Upgrades", 74: "Earned", 75: "Left", 77: "Rider", 78: "Handling",
    79: "Brakes", 80: "Top speed", 81: "Throttle", 82: "Track", 83: "Weather", 85: "1", 86: "2",
    87: "3", 88: "4", 89: "Dry", 90: "Rain", 91: "Storm", 92: "Weather", 93: "AI level",
    133: "Best time", 134: "Laps", 136: "Name", 137: "Team name", 138: "Team", 139: "Your name",
    140: "Team name", 180: "Calendar", 196: "Locked", 197: "Next", 198: "Points", 199: "Done",
    201: "Round", 202: "Rank", 203: "Practice", 204: "Qualifying", 205: "Race", 206: "Race weekend",
    207: "Entry", 208: "Detail", 209: "Low", 210: "High", 211: "Money", 212: "Off", 213: "On",
    214: "Manual", 215: "Auto",
}
PROFILES_EN = [("Brave", "bold on the brakes|"), ("Smooth", "fast through bends|"),
               ("Steady", "keeps the bike up|"), ("Quick", "strong on straights|"),
               ("Calm", "saves the tyres|"), ("Sharp", "good in the rain|"),
               ("Tough", "never gives up|"), ("Young", "learns every lap|")]
FR = {
    1: "Oui", 2: "Non", 3: "OK", 4: "Retour", 5: "Sortir", 6: "Choisir", 7: "Suite", 8: "Menu",
    9: "Chargement", 10: "Pause", 11: "Reprendre", 12: "Sauver la saison ?",
    13: "Sauver le championnat ?", 14: "Recommencer", 15: "Quitter", 16: "Vraiment ?", 17: "TOUR",
    18: "POS", 19: "TEMPS", 20: "MEILLEUR", 21: "RESTE", 30: "Resultats", 31: "Qualifications",
    32: "Classement", 33: "Classement", 34: "Classement final", 35: "Menu", 36: "Grand Prix",
    37: "Carriere", 38: "Options", 39: "Aide", 40: "Course simple", 41: "Championnat",
    42: "Contre la montre", 43: "Saison", 45: "Tours", 46: "Musique", 47: "Credits",
    48: "Courez contre sept|pilotes.||Haut: gaz|Bas: frein|Gauche, droite:|pencher|#: saluer|"
        "Touche droite: pause||Hors piste vous|ralentissez. Un|panneau trop vite|et vous tombez.|",
    50: "Course simple: une|course au choix.|Contre la montre:|seul, meilleur tour.|"
        "Championnat: neuf|manches, points et|ameliorations.|",
    49: "Carriere: six|courses sur de plus|grosses motos. Les|inscriptions coutent,|"
        "les bons resultats|rapportent.|",
    52: "Six courses sur de|plus grosses motos.|Chaque inscription|coute, chaque bon|resultat rapporte.|",
    53: "Partir", 54: "Circuit", 55: "Pilote", 56: "Records", 57: "Niveau IA",
    58: "Continuer le championnat ?", 60: "Profil", 62: "Continuer la saison ?", 63: "Partir",
    64: "Nom", 65: "Equipe", 66: "Profil", 67: "Ecurie", 68: "Nouvelle saison", 69: "Facile",
    70: "Normal", 71: "Difficile", 72: "Expert", 73: "Reglages", 74: "Gagnes", 75: "Restants",
    77: "Pilote", 78: "Maniement", 79: "Freins", 80: "Vitesse", 81: "Gaz", 82: "Circuit", 83: "Temps",
    85: "1", 86: "2", 87: "3", 88: "4", 89: "Sec", 90: "Pluie", 91: "Orage", 92: "Temps",
    93: "Niveau IA", 133: "Record", 134: "Tours", 136: "Nom", 137: "Equipe", 138: "Ecurie",
    139: "Votre nom", 140: "Nom d'equipe", 180: "Calendrier", 196: "Ferme", 197: "Suivant",
    198: "Points", 199: "Fait", 201: "Manche", 202: "Rang", 203: "Essais", 204: "Qualifications",
    205: "Course", 206: "Week-end", 207: "Prix", 208: "Details", 209: "Peu", 210: "Tous",
    211: "Argent", 212: "Non", 213: "Oui", 214: "Manuel", 215: "Auto",
}
PROFILES_FR = [("Brave", "freine tard|"), ("Souple", "rapide en courbe|"), ("Stable", "tient la moto|"),
               ("Vif", "fort en ligne droite|"), ("Calme", "garde ses pneus|"), ("Fin", "bon sous la pluie|"),
               ("Dur", "ne lache rien|"), ("Jeune", "apprend vite|")]
IT = {
    1: "Si", 2: "No", 3: "Fatto", 4: "Indietro", 5: "Esci", 6: "Scegli", 7: "Avanti", 8: "Menu",
    9: "Caricamento", 10: "Pausa", 11: "Riprendi", 12: "Salvare la stagione?",
    13: "Salvare il campionato?", 14: "Ricomincia", 15: "Esci", 16: "Sei sicuro?", 17: "GIRO",
    18: "POS", 19: "TEMPO", 20: "MIGLIORE", 21: "RESTANTE", 30: "Risultati", 31: "Qualifiche",
    32: "Classifica", 33: "Classifica", 34: "Classifica finale", 35: "Menu", 36: "Gran Premio",
    37: "Carriera", 38: "Opzioni", 39: "Aiuto", 40: "Gara singola", 41: "Campionato",
    42: "Cronometro", 43: "Stagione", 45: "Giri", 46: "Musica", 47: "Crediti",
    48: "Corri contro sette|piloti.||Su: gas|Giu: freno|Sinistra, destra:|piega|#: saluta|"
        "Tasto destro: pausa||Fuori pista rallenti.|Un cartello troppo|veloce e cadi.|",
    50: "Gara singola: una|gara a scelta.|Cronometro: da solo|per il giro migliore.|"
        "Campionato: nove|gare, punti e|migliorie.|",
    49: "Carriera: sei gare|su moto piu grandi.|Le iscrizioni|costano, i buoni|risultati pagano.|",
    52: "Sei gare su moto|piu grandi. Ogni|iscrizione costa,|ogni buon risultato|paga.|",
    53: "Via", 54: "Pista", 55: "Pilota", 56: "Record", 57: "Livello IA",
    58: "Continuare il campionato?", 60: "Profilo", 62: "Continuare la stagione?", 63: "Via",
    64: "Nome", 65: "Squadra", 66: "Profilo", 67: "Team", 68: "Nuova stagione", 69: "Facile",
    70: "Normale", 71: "Difficile", 72: "Esperto", 73: "Migliorie", 74: "Vinti", 75: "Restanti",
    77: "Pilota", 78: "Guida", 79: "Freni", 80: "Velocita", 81: "Gas", 82: "Pista", 83: "Meteo",
    85: "1", 86: "2", 87: "3", 88: "4", 89: "Asciutto", 90: "Pioggia", 91: "Temporale", 92: "Meteo",
    93: "Livello IA", 133: "Record", 134: "Giri", 136: "Nome", 137: "Squadra", 138: "Team",
    139: "Il tuo nome", 140: "Nome squadra", 180: "Calendario", 196: "Chiuso", 197: "Prossima",
    198: "Punti", 199: "Fatta", 201: "Gara", 202: "Posto", 203: "Prove", 204: "Qualifiche",
    205: "Gara", 206: "Weekend", 207: "Costo", 208: "Dettagli", 209: "Pochi", 210: "Tutti",
    211: "Soldi", 212: "No", 213: "Si", 214: "Manuale", 215: "Auto",
}
PROFILES_IT = [("Audace", "frena tardi|"), ("Fluido", "veloce in curva|"), ("Stabile", "tiene la moto|"),
               ("Rapido", "forte sul dritto|"), ("Calmo", "salva le gomme|"), ("Fine", "bravo sul bagnato|"),
               ("Duro", "non molla mai|"), ("Giovane", "impara in fretta|")]
DE = {
    1: "Ja", 2: "Nein", 3: "Fertig", 4: "Zurueck", 5: "Ende", 6: "Waehlen", 7: "Weiter",
    8: "Menue", 9: "Laden", 10: "Pause", 11: "Weiter", 12: "Saison speichern?",
    13: "Meisterschaft speichern?", 14: "Neustart", 15: "Beenden", 16: "Sicher?", 17: "RUNDE",
    18: "POS", 19: "ZEIT", 20: "BESTE", 21: "RESTZEIT", 30: "Ergebnis", 31: "Qualifikation",
    32: "Wertung", 33: "Wertung", 34: "Endwertung", 35: "Hauptmenue", 36: "Grand Prix",
    37: "Karriere", 38: "Optionen", 39: "Hilfe", 40: "Schnelles Rennen", 41: "Meisterschaft",
    42: "Zeitfahren", 43: "Saison", 45: "Runden", 46: "Musik", 47: "Credits",
    48: "Fahre gegen sieben|Fahrer.||Oben: Gas|Unten: Bremse|Links, rechts:|neigen|#: winken|"
        "Rechte Taste: Pause||Neben der Strecke|wirst du langsam.|Zu schnell an ein|Schild und du|stuerzt.|",
    50: "Schnelles Rennen:|ein Rennen nach Wahl.|Zeitfahren: allein|zur besten Runde.|"
        "Meisterschaft: neun|Rennen, Punkte und|Verbesserungen.|",
    49: "Karriere: sechs|Rennen auf groesseren|Motorraedern. Starts|kosten Geld, gute|Ergebnisse zahlen.|",
    52: "Sechs Rennen auf|groesseren|Motorraedern. Jeder|Start kostet, jedes|gute Ergebnis zahlt.|",
    53: "Start", 54: "Strecke", 55: "Fahrer", 56: "Bestzeiten", 57: "KI-Stufe",
    58: "Meisterschaft fortsetzen?", 60: "Fahrerprofil", 62: "Saison fortsetzen?", 63: "Start",
    64: "Name", 65: "Teamname", 66: "Profil", 67: "Team", 68: "Neue Saison", 69: "Leicht",
    70: "Normal", 71: "Schwer", 72: "Profi", 73: "Tuning", 74: "Verdient", 75: "Uebrig",
    77: "Fahrer", 78: "Handling", 79: "Bremsen", 80: "Tempo", 81: "Gas", 82: "Strecke",
    83: "Wetter", 85: "1", 86: "2", 87: "3", 88: "4", 89: "Trocken", 90: "Regen", 91: "Gewitter",
    92: "Wetter", 93: "KI-Stufe", 133: "Bestzeit", 134: "Runden", 136: "Name", 137: "Teamname",
    138: "Team", 139: "Dein Name", 140: "Teamname", 180: "Kalender", 196: "Gesperrt",
    197: "Naechstes", 198: "Punkte", 199: "Erledigt", 201: "Runde", 202: "Platz", 203: "Training",
    204: "Qualifikation", 205: "Rennen", 206: "Rennwochenende", 207: "Startgeld", 208: "Details",
    209: "Wenig", 210: "Alle", 211: "Geld", 212: "Aus", 213: "An", 214: "Manuell", 215: "Auto",
}
PROFILES_DE = [("Mutig", "bremst spaet|"), ("Rund", "schnell in Kurven|"), ("Ruhig", "haelt das Motorrad|"),
               ("Flink", "stark auf Geraden|"), ("Kuehl", "schont die Reifen|"), ("Fein", "gut im Regen|"),
               ("Hart", "gibt nie auf|"), ("Jung", "lernt schnell|")]
ES = {
    1: "Si", 2: "No", 3: "Hecho", 4: "Volver", 5: "Salir", 6: "Elegir", 7: "Seguir", 8: "Menu",
    9: "Cargando", 10: "Pausa", 11: "Seguir", 12: "Guardar la temporada?",
    13: "Guardar el campeonato?", 14: "Reiniciar", 15: "Salir", 16: "Seguro?", 17: "VUELTA",
    18: "POS", 19: "TIEMPO", 20: "MEJOR", 21: "QUEDA", 30: "Resultados", 31: "Clasificacion",
    32: "General", 33: "General", 34: "General final", 35: "Menu", 36: "Gran Premio",
    37: "Carrera pro", 38: "Opciones", 39: "Ayuda", 40: "Carrera rapida", 41: "Campeonato",
    42: "Contrarreloj", 43: "Temporada", 45: "Vueltas", 46: "Musica", 47: "Creditos",
    48: "Corre contra siete|pilotos.||Arriba: gas|Abajo: freno|Izquierda, derecha:|inclinar|#: saludar|"
        "Tecla derecha: pausa||Fuera de la pista|frenas. Un cartel|demasiado rapido y|te caes.|",
    50: "Carrera rapida: una|carrera a elegir.|Contrarreloj: solo|por la mejor vuelta.|"
        "Campeonato: nueve|carreras, puntos y|mejoras.|",
    49: "Carrera pro: seis|carreras en motos|mas grandes. Las|inscripciones|cuestan, los buenos|"
        "resultados pagan.|",
    52: "Seis carreras en|motos mas grandes.|Cada inscripcion|cuesta, cada buen|resultado paga.|",
    53: "Salir", 54: "Circuito", 55: "Piloto", 56: "Records", 57: "Nivel IA",
    58: "Seguir el campeonato?", 60: "Perfil", 62: "Seguir la temporada?", 63: "Salir",
    64: "Nombre", 65: "Equipo", 66: "Perfil", 67: "Escuderia", 68: "Nueva temporada", 69: "Facil",
    70: "Normal", 71: "Dificil", 72: "Experto", 73: "Mejoras", 74: "Ganados", 75: "Quedan",
    77: "Piloto", 78: "Manejo", 79: "Frenos", 80: "Velocidad", 81: "Gas", 82: "Circuito",
    83: "Tiempo", 85: "1", 86: "2", 87: "3", 88: "4", 89: "Seco", 90: "Lluvia", 91: "Tormenta",
    92: "Tiempo", 93: "Nivel IA", 133: "Record", 134: "Vueltas", 136: "Nombre", 137: "Equipo",
    138: "Escuderia", 139: "Tu nombre", 140: "Equipo", 180: "Calendario", 196: "Cerrada",
    197: "Proxima", 198: "Puntos", 199: "Hecha", 201: "Prueba", 202: "Puesto", 203: "Libres",
    204: "Clasificacion", 205: "Carrera", 206: "Fin de semana", 207: "Precio", 208: "Detalle",
    209: "Poco", 210: "Todo", 211: "Dinero", 212: "No", 213: "Si", 214: "Manual", 215: "Auto",
}
PROFILES_ES = [("Valiente", "frena tarde|"), ("Suave", "rapido en curva|"), ("Firme", "sujeta la moto|"),
               ("Veloz", "fuerte en recta|"), ("Tranquilo", "cuida las ruedas|"), ("Fino", "bueno con lluvia|"),
               ("Duro", "nunca se rinde|"), ("Joven", "aprende rapido|")]
# Track and country names, the same in every language (tracks 0-8 Grand Prix, 9-14 career).
TRACKS = ["Bay Ring", "North Hills", "Lake Park", "Red Valley", "Stone Bend", "Sun Coast", "River Loop",
          "Pine Ridge", "Old Harbour", "Dune Road", "Cliff Way", "Mill Lane", "Salt Flats", "Port Run",
          "High Pass"]
COUNTRIES = ["Avalon", "Borea", "Castria", "Dalmar", "Estova", "Fennia", "Galdor", "Helvar", "Istrea"]
LANGUAGES = [("en", EN, PROFILES_EN, "Profile"), ("fr", FR, PROFILES_FR, "Profil"),
             ("it", IT, PROFILES_IT, "Profilo"), ("de", DE, PROFILES_DE, "Profil"),
             ("es", ES, PROFILES_ES, "Perfil")]

for code, words, profiles, profile in LANGUAGES:
    texts = [""] * 216
    for i, text in words.items():
        texts[i] = text
    for i in range(8):
        texts[22 + i] = "%s %d" % (words[55], i + 1)
        texts[94 + i] = "T%d" % (i + 1)
        texts[141 + 3 * i] = profile + ":"
        texts[142 + 3 * i] = profiles[i][0]
        texts[143 + 3 * i] = profiles[i][1]
    for i, track in enumerate(TRACKS):
        texts[102 + i] = track
        texts[181 + i] = "%s %d: %s" % (words[201], (i if i < 9 else i - 9) + 1, track)
    texts[117:126] = COUNTRIES
    write("cUItext_%s.bin" % code, b"".join(struct.pack("<H", len(t)) + t.encode("ascii") for t in texts))
