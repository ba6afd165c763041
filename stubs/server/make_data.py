#!/usr/bin/env python3
"""Writes the generated part of the stand-in data (stubs/data): solid-colour placeholder PNGs,
placeholder media bytes, the NPE metadata JSON and the weather JSON. The other data files are
written by hand. Run from anywhere: python3 stubs/server/make_data.py"""
import json, os, struct, zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'data')
FILES = 'http://mobileapps.radiovendor.example/stdapp/'
NPE = 'http://playerservices.streamtheworld.com/npe/'


def write(path, data):
    path = os.path.join(DATA, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data if isinstance(data, bytes) else data.encode('utf-8'))


def png(path, w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def js(path, obj):
    write(path, json.dumps(obj, indent=1, ensure_ascii=False) + '\n')


# --- Images ---------------------------------------------------------------------------------
png('files/stdapp/images/app_icon.png', 96, 96, (0x42, 0x42, 0x42))
for name, rgb in [('waaafm', (0xC6, 0x28, 0x28)), ('wbbbfm', (0x15, 0x65, 0xC0)),
                  ('wcccfm', (0x2E, 0x7D, 0x32)), ('blockedfm', (0x6A, 0x1B, 0x9A))]:
    png('files/stdapp/images/logo_%s.png' % name, 128, 128, rgb)
for name, rgb in [('news1', (0xEF, 0x6C, 0x00)), ('news2', (0x00, 0x83, 0x8F)), ('news3', (0x5D, 0x40, 0x37))]:
    png('files/stdapp/images/news/%s.png' % name, 640, 360, rgb)
    png('files/stdapp/images/news/%s_thumb.png' % name, 120, 90, rgb)
png('files/stdapp/images/podcasts/show.png', 300, 300, (0x37, 0x47, 0x4F))
png('files/stdapp/images/ads/banner_320x50.png', 320, 50, (0xFF, 0xB3, 0x00))
png('files/stdapp/images/ads/banner_300x50.png', 300, 50, (0xFF, 0x8F, 0x00))

# --- Media placeholders ---------------------------------------------------------------------
# MPEG-1 Layer III, 128 kb/s, 44.1 kHz frames of silence (417 bytes each), about 0.3 s.
write('files/stdapp/podcasts/episode1.mp3', (b'\xff\xfb\x90\x64' + bytes(413)) * 12)
write('files/stdapp/podcasts/episode2.mp3', (b'\xff\xfb\x90\x64' + bytes(413)) * 12)
# An ISO media file holding only its ftyp box and an empty mdat.
write('files/stdapp/ads/preroll.mp4', struct.pack('>I', 24) + b'ftypisom' + struct.pack('>I', 512)
      + b'isomiso2' + struct.pack('>I', 8) + b'mdat')

# --- NPE metadata ---------------------------------------------------------------------------
ARTISTS = {
    'a1': dict(name='The Maple Lanes', country='CA', genres=['Rock'], isGroup=True, members=['a5', 'a6'],
               biography='The Maple Lanes formed in Montreal in 2009 and have toured Canada every summer since.',
               pictures=[('ap1', (0x8D, 0x6E, 0x63)), ('ap2', (0xA1, 0x88, 0x7F))]),
    'a2': dict(name='Nova Reyes', country='US', genres=['Rock', 'Indie'], isGroup=False, members=[],
               biography='Nova Reyes writes and produces her records alone in a converted garage.',
               pictures=[('ap3', (0x7E, 0x57, 0xC2))]),
    'a3': dict(name='Ella Marsh Trio', country='US', genres=['Jazz'], isGroup=True, members=['a7'],
               biography='A Boston piano trio led by Ella Marsh, known for long late-night sets.',
               pictures=[('ap4', (0x45, 0x5A, 0x64))]),
    'a4': dict(name='Milo Grant', country='GB', genres=['Jazz'], isGroup=False, members=[],
               biography='', pictures=[('ap5', (0x60, 0x7D, 0x8B))]),
    'a5': dict(name='June Tremblay', country='CA', genres=['Rock'], isGroup=False, members=[], biography='', pictures=[]),
    'a6': dict(name='Sam Okafor', country='CA', genres=['Rock'], isGroup=False, members=[], biography='', pictures=[]),
    'a7': dict(name='Ella Marsh', country='US', genres=['Jazz'], isGroup=False, members=[], biography='', pictures=[]),
}
ALBUMS = {
    'al1': dict(title='Open Road', year=2019, publisher='Harbour Records', genres=['Rock'], rating=4.0,
                artists=['a1'], tracks=['s1', 's3', 's7'], cover=('alp1', (0xD8, 0x43, 0x15))),
    'al2': dict(title='Signal', year=2021, publisher='Lumen Music', genres=['Rock', 'Indie'], rating=3.5,
                artists=['a2'], tracks=['s2'], cover=('alp2', (0x39, 0x49, 0xAB))),
    'al3': dict(title='Late Set', year=2018, publisher='Cobalt Jazz', genres=['Jazz'], rating=4.5,
                artists=['a3'], tracks=['s4', 's6'], cover=('alp3', (0x1E, 0x88, 0xE5))),
    'al4': dict(title='Night Walks', year=2016, publisher='Cobalt Jazz', genres=['Jazz'], rating=4.0,
                artists=['a4'], tracks=['s5'], cover=('alp4', (0x26, 0x32, 0x38))),
}
SONGS = {
    's1': dict(title='Northern Lights', duration=241000, trackNumber=1),
    's3': dict(title='Highway Hymn', duration=225000, trackNumber=2),
    's7': dict(title='Long Way Home', duration=262000, trackNumber=3),
    's2': dict(title='Static Sky', duration=198000, trackNumber=1),
    's4': dict(title='Blue Harbor', duration=312000, trackNumber=1),
    's6': dict(title='Brass Lantern', duration=289000, trackNumber=2),
    's5': dict(title='Quiet Steps', duration=276000, trackNumber=1),
}
# Covers of the classical station, which has no NPE data.
png('files/stdapp/images/covers/sonates.png', 300, 300, (0x33, 0x69, 0x1E))
png('files/stdapp/images/covers/nocturnes.png', 300, 300, (0x55, 0x8B, 0x2F))


def picture(owner, pid, rgb, folder):
    png('files/stdapp/images/%s/%s.png' % (folder, pid), 300, 300, rgb)
    return {'id': pid, 'staticURL': NPE + '%s/picture/%s' % (owner, pid),
            'files': [{'url': FILES + 'images/%s/%s.png' % (folder, pid), 'width': 300, 'height': 300}]}


def album_of(sid):
    return next(aid for aid, a in ALBUMS.items() if sid in a['tracks'])


def track(sid):
    s = SONGS[sid]
    return {'id': sid, 'staticURL': NPE + 'song/' + sid, 'title': s['title'], 'duration': s['duration'],
            'trackNumber': s['trackNumber'], 'discNumber': 1, 'rating': 4.0,
            'description': '%s, from the album %s.' % (s['title'], ALBUMS[album_of(sid)]['title']),
            'review': 'A warm, patient track that rewards a second listen.', 'reviewAuthor': 'Radio Desk'}


def artist_brief(aid):
    return {'id': aid, 'staticURL': NPE + 'artist/' + aid, 'name': ARTISTS[aid]['name']}


def artist(aid, with_albums):
    a = ARTISTS[aid]
    obj = dict(artist_brief(aid), country=a['country'], genres=a['genres'], isGroup=a['isGroup'],
               pictures=[picture('artist/' + aid, pid, rgb, 'artists') for pid, rgb in a['pictures']],
               members=[artist_brief(m) for m in a['members']])
    if a['biography']:
        obj['biography'] = a['biography']
    if with_albums:
        obj['albums'] = [album(al) for al, v in ALBUMS.items() if aid in v['artists']]
    return obj


def album(aid):
    a = ALBUMS[aid]
    pid, rgb = a['cover']
    return {'id': aid, 'staticURL': NPE + 'album/' + aid, 'title': a['title'], 'year': a['year'],
            'publisher': a['publisher'], 'genres': a['genres'], 'rating': a['rating'],
            'duration': sum(SONGS[s]['duration'] for s in a['tracks']),
            'pictures': [picture('album/' + aid, pid, rgb, 'covers')],
            'tracks': [track(s) for s in a['tracks']], 'artists': [artist_brief(x) for x in a['artists']]}


index = []
for sid in SONGS:
    al = album_of(sid)
    js('npe/song/%s.json' % sid, {'song': {'track': track(sid),
                                           'artists': [artist(x, False) for x in ALBUMS[al]['artists']],
                                           'album': album(al)}})
    index.append('%s\t%s\t%s' % (ARTISTS[ALBUMS[al]['artists'][0]]['name'], SONGS[sid]['title'], sid))
write('npe/songs.tsv', '\n'.join(index) + '\n')
for aid in ALBUMS:
    js('npe/album/%s.json' % aid, {'album': album(aid)})
    p = album(aid)['pictures'][0]
    js('npe/album/%s/picture/%s.json' % (aid, p['id']), {'picture': p})
for aid in ARTISTS:
    js('npe/artist/%s.json' % aid, {'artist': artist(aid, True)})
    for p in artist(aid, False)['pictures']:
        js('npe/artist/%s/picture/%s.json' % (aid, p['id']), {'picture': p})

# --- Weather (Weather Underground API shape) --------------------------------------------------
# Epochs are from 2026-01-01; the server moves them so the observation is of the current hour.
BASE = 1767268800  # 2026-01-01 12:00 UTC
ICONS = ['clear', 'partlycloudy', 'cloudy', 'rain', 'snow', 'mostlycloudy', 'clear', 'tstorms', 'partlycloudy', 'clear']
CONDITIONS = {'clear': 'Clear', 'partlycloudy': 'Partly Cloudy', 'cloudy': 'Overcast', 'rain': 'Rain',
              'snow': 'Snow', 'mostlycloudy': 'Mostly Cloudy', 'tstorms': 'Thunderstorm'}


def weather(name, city, lat, lon, temp, alert):
    days = []
    for i, icon in enumerate(ICONS):
        days.append({'date': {'epoch': str(BASE + i * 86400 + 6 * 3600)},
                     'high': {'celsius': str(temp + 4 + i % 3)}, 'low': {'celsius': str(temp - 5 - i % 2)},
                     'conditions': CONDITIONS[icon], 'icon': icon, 'pop': (i * 17) % 90, 'avehumidity': 55 + i * 3,
                     'qpf_allday': {'mm': 2 if icon in ('rain', 'tstorms') else 0},
                     'snow_allday': {'cm': 3 if icon == 'snow' else 0}, 'avewind': {'kph': 8 + i}})
    hours = []
    for h in range(24):
        icon = ICONS[h // 6]
        hours.append({'FCTTIME': {'epoch': str(BASE + (h + 1) * 3600)}, 'temp': {'metric': str(temp + (h % 12) // 3)},
                      'feelslike': {'metric': str(temp - 2 + (h % 12) // 3)}, 'qpf': {'metric': '0'},
                      'snow': {'metric': '0'}, 'wspd': {'metric': str(10 + h % 5)}, 'condition': CONDITIONS[icon],
                      'icon': icon, 'pop': str(h * 3 % 60), 'humidity': str(60 + h % 20)})
    js('weather/%s.json' % name, {
        'response': {'version': '0.1', 'features': {'conditions': 1, 'alerts': 1, 'forecast10day': 1, 'hourly': 1}},
        'current_observation': {'display_location': {'full': city, 'city': city.split(',')[0],
                                                     'latitude': str(lat), 'longitude': str(lon)},
                                'observation_epoch': str(BASE), 'weather': 'Clear', 'icon': 'clear',
                                'temp_c': temp + 0.4, 'feelslike_c': str(temp - 1), 'wind_kph': 11,
                                'precip_today_metric': '0', 'relative_humidity': '65%'},
        'forecast': {'simpleforecast': {'forecastday': days}},
        'hourly_forecast': hours,
        'alerts': [alert] if alert else []})


weather('montreal', 'Montreal, QC', 45.5017, -73.5673, 21,
        {'type': 'HEA', 'description': 'Heat Advisory', 'date_epoch': str(BASE),
         'expires_epoch': '1999999999', 'message': 'High temperatures and humidity are expected this afternoon. Drink water and avoid the sun at midday.'})
weather('boston', 'Boston, MA', 42.3601, -71.0589, 18, None)
weather('quebec', 'Quebec City, QC', 46.8139, -71.2080, 16, None)
weather('vancouver', 'Vancouver, BC', 49.2827, -123.1207, 14, None)
