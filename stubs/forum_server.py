#!/usr/bin/env python3
"""Stand-in for the forum site's server, which can't be had here.

A small XML-RPC server that answers the app's calls (app.core.api.ForumService) from a forum kept
in memory and loaded from a seed file: users, forums, topics with their posts, subscriptions,
read marks and conversations. Every call but login takes the login token first ("" for a guest).

    python3 stubs/forum_server.py --port 8090 --seed stubs/forum.json

--port 0 picks a free port; the port it listens on is printed on the first line.
"""
import argparse
import json
import secrets
import sys
from datetime import datetime
from xmlrpc.client import Binary, Fault
from xmlrpc.server import SimpleXMLRPCRequestHandler, SimpleXMLRPCServer

GUEST_REFUSED = 'Please sign in first.'


class Forum:
    def __init__(self, seed):
        self.config = seed['config']
        self.users = {u['id']: u for u in seed['users']}
        self.forums = seed['forums']
        self.topics = seed['topics']
        self.subscriptions = {uid: {'topics': set(s.get('topics', [])), 'forums': set(s.get('forums', []))}
                              for uid, s in seed.get('subscriptions', {}).items()}
        self.read = seed.get('read', {})
        self.conversations = seed.get('conversations', [])
        self.tokens = {}

    # --- helpers ---
    def user(self, token):
        return self.users.get(self.tokens.get(token))

    def signed_in(self, token):
        user = self.user(token)
        if user is None:
            raise Fault(1, GUEST_REFUSED)
        return user

    def subs(self, user):
        return self.subscriptions.setdefault(user['id'], {'topics': set(), 'forums': set()})

    def unread(self, user, topic):
        return user is not None and len(topic['posts']) > self.read.get(user['id'], {}).get(topic['id'], 0)

    def find_user(self, user_name, user_id):
        for user in self.users.values():
            if (user_id and user['id'] == user_id) or (user_name and user['name'] == user_name):
                return user
        return None

    def topic_struct(self, topic, user):
        first, last = topic['posts'][0], topic['posts'][-1]
        author = self.users[first['author']]
        return {
            'forum_id': topic['forum'], 'topic_id': topic['id'], 'title': topic['title'],
            'is_closed': topic.get('closed', False), 'is_deleted': topic.get('deleted', False),
            'is_subscribed': user is not None and topic['id'] in self.subs(user)['topics'],
            'new_post': self.unread(user, topic),
            'reply_count': len(topic['posts']) - 1, 'view_count': topic.get('views', 0),
            'like_count': topic.get('likes', 0),
            'author_id': author['id'], 'author_user_name': author['name'],
            'author_name': author.get('display_name', author['name']),
            'post_time': datetime.fromisoformat(first['time']),
            'last_reply_time': datetime.fromisoformat(last['time']),
            'short_content': first['body'][:100], 'icon_url': author.get('icon_url', ''),
        }

    def forum_struct(self, forum, user):
        return {
            'forum_id': forum['id'], 'forum_name': forum['name'], 'description': forum.get('description', ''),
            'parent_id': forum['parent'], 'is_category': forum.get('category', False),
            'is_subscribed': user is not None and forum['id'] in self.subs(user)['forums'],
            'new_post': any(self.unread(user, t) for t in self.topics if t['forum'] == forum['id']),
        }

    def topic_page(self, topics, token, offset, count):
        user = self.user(token)
        return [self.topic_struct(t, user) for t in topics[offset:offset + count]]

    def latest_first(self, topics):
        return sorted(topics, key=lambda t: t['posts'][-1]['time'], reverse=True)

    def topic(self, topic_id):
        for topic in self.topics:
            if topic['id'] == topic_id:
                return topic
        raise Fault(2, 'No such topic.')

    def now(self):
        return datetime.now().replace(microsecond=0).isoformat()

    # --- the calls ---
    def login(self, user_name, password):
        for user in self.users.values():
            if user['name'] == user_name and user['password'] == password:
                token = secrets.token_hex(16)
                self.tokens[token] = user['id']
                return {'result': True, 'result_text': '', 'token': token}
        return {'result': False, 'result_text': 'Wrong user name or password.', 'token': ''}

    def get_config(self, token):
        return self.config

    def get_forums(self, token):
        user = self.user(token)
        return [self.forum_struct(f, user) for f in self.forums]

    def get_account(self, token):
        user = self.user(token)
        if user is None:
            return {'user_id': '', 'user_name': ''}
        return {'user_id': user['id'], 'user_name': user['name'],
                'display_name': user.get('display_name', user['name']), 'icon_url': user.get('icon_url', '')}

    def get_topics(self, token, forum_id, offset, count, mode):
        kind = {'TOP': 'sticky', 'ANN': 'announcement'}.get(mode, 'normal')
        topics = [t for t in self.topics if t['forum'] == forum_id and t.get('kind', 'normal') == kind]
        return self.topic_page(self.latest_first(topics), token, offset, count)

    def get_subscribed_topics(self, token, offset, count):
        subs = self.subs(self.signed_in(token))['topics']
        return self.topic_page(self.latest_first([t for t in self.topics if t['id'] in subs]), token, offset, count)

    def get_subscribed_forums(self, token):
        user = self.signed_in(token)
        return [self.forum_struct(f, user) for f in self.forums if f['id'] in self.subs(user)['forums']]

    def get_participated_topics(self, token, offset, count, user_name, user_id):
        user = self.find_user(user_name, user_id) if (user_name or user_id) else self.signed_in(token)
        if user is None:
            raise Fault(3, 'No such user.')
        topics = [t for t in self.topics if any(p['author'] == user['id'] for p in t['posts'])]
        return self.topic_page(self.latest_first(topics), token, offset, count)

    def get_unread_topics(self, token, offset, count):
        user = self.signed_in(token)
        return self.topic_page(self.latest_first([t for t in self.topics if self.unread(user, t)]), token, offset, count)

    def get_latest_topics(self, token, offset, count):
        return self.topic_page(self.latest_first(self.topics), token, offset, count)

    def search_topics(self, token, query, offset, count):
        if self.user(token) is None and not self.config.get('guest_search'):
            raise Fault(1, GUEST_REFUSED)
        q = query.lower()
        topics = [t for t in self.topics if q in t['title'].lower() or any(q in p['body'].lower() for p in t['posts'])]
        return self.topic_page(self.latest_first(topics), token, offset, count)

    def user_topics(self, token, user_name, user_id, started):
        if user_name or user_id:
            user = self.find_user(user_name, user_id)
        else:
            user = self.user(token)
        if user is None:
            text = 'No such user.' if (user_name or user_id) else GUEST_REFUSED
            return {'result': False, 'result_text': text, 'topics': []}
        if started:
            topics = [t for t in self.topics if t['posts'][0]['author'] == user['id']]
        else:
            topics = [t for t in self.topics if any(p['author'] == user['id'] for p in t['posts'][1:])]
        return {'result': True, 'result_text': '',
                'topics': [self.topic_struct(t, self.user(token)) for t in self.latest_first(topics)]}

    def get_started_topics(self, token, user_name, user_id):
        return self.user_topics(token, user_name, user_id, True)

    def get_replied_topics(self, token, user_name, user_id):
        return self.user_topics(token, user_name, user_id, False)

    def subscribe_topic(self, token, topic_id, subscribe=True):
        user = self.user(token)
        if user is None:
            return {'result': False, 'result_text': GUEST_REFUSED}
        topics = self.subs(user)['topics']
        self.topic(topic_id)
        if subscribe:
            topics.add(topic_id)
        else:
            topics.discard(topic_id)
        return {'result': True, 'result_text': ''}

    def unsubscribe_topic(self, token, topic_id):
        return self.subscribe_topic(token, topic_id, False)

    def new_topic(self, token, forum_id, title, body):
        user = self.user(token)
        if user is None:
            return {'result': False, 'result_text': GUEST_REFUSED}
        if not title.strip() or not body.strip():
            return {'result': False, 'result_text': 'A topic needs a title and a message.'}
        if not any(f['id'] == forum_id and not f.get('category') for f in self.forums):
            return {'result': False, 'result_text': 'Topics can only be posted in a forum.'}
        topic_id = str(max(int(t['id']) for t in self.topics) + 1)
        self.topics.append({'id': topic_id, 'forum': forum_id, 'title': title,
                            'posts': [{'author': user['id'], 'body': body, 'time': self.now()}]})
        self.read.setdefault(user['id'], {})[topic_id] = 1
        return {'result': True, 'result_text': '', 'topic_id': topic_id}

    def get_conversations(self, token, offset, count):
        user = self.user(token)
        if user is None:
            return {'result': False, 'result_text': GUEST_REFUSED, 'conversations': []}
        mine = [c for c in self.conversations if user['id'] in c['participants']]
        mine.sort(key=lambda c: c['messages'][-1]['time'], reverse=True)
        items = []
        for c in mine[offset:offset + count]:
            others = [p for p in c['participants'] if p != user['id']]
            items.append({
                'conv_id': c['id'], 'title': c['title'], 'partner': others[0] if others else user['id'],
                'last_time': datetime.fromisoformat(c['messages'][-1]['time']),
                'participants': {p: {'username': Binary(self.users[p]['name'].encode()),
                                     'icon_url': self.users[p].get('icon_url', '')} for p in c['participants']},
            })
        return {'result': True, 'result_text': '', 'conversations': items}

    def new_conversation(self, token, recipient, title, body):
        user = self.user(token)
        if user is None:
            return {'result': False, 'result_text': GUEST_REFUSED}
        other = self.find_user(recipient, None)
        if other is None:
            return {'result': False, 'result_text': 'No such user.'}
        conv_id = 'c%d' % (len(self.conversations) + 1)
        self.conversations.append({'id': conv_id, 'title': title, 'participants': [user['id'], other['id']],
                                   'messages': [{'author': user['id'], 'body': body, 'time': self.now()}]})
        return {'result': True, 'result_text': '', 'conv_id': conv_id}


class Handler(SimpleXMLRPCRequestHandler):
    rpc_paths = ('/', '/RPC2')

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8090)
    parser.add_argument('--seed', default='stubs/forum.json')
    args = parser.parse_args()
    with open(args.seed, encoding='utf-8') as f:
        forum = Forum(json.load(f))
    server = SimpleXMLRPCServer(('127.0.0.1', args.port), Handler, allow_none=False, logRequests=False)
    for name in ('login', 'get_config', 'get_forums', 'get_account', 'get_topics', 'get_subscribed_topics',
                 'get_subscribed_forums', 'get_participated_topics', 'get_unread_topics', 'get_latest_topics',
                 'search_topics', 'get_started_topics', 'get_replied_topics', 'subscribe_topic',
                 'unsubscribe_topic', 'new_topic', 'get_conversations', 'new_conversation'):
        server.register_function(getattr(forum, name), name)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    sys.exit(main())
